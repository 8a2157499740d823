/*
 * Builds a panel that shows a backup path under a caption. The path sits in a read-only text
 * field, so it can be selected and copied but not edited.
 */
package jalralio.swing;

import java.awt.BorderLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Shows where the backup was written.
 */
public class Directorio extends JPanel {

    public Directorio(String ruta) {
        super(new BorderLayout());
        add(new JLabel("Respaldo guardado en:"), BorderLayout.NORTH);
        JTextField campo = new JTextField(ruta);
        campo.setEditable(false);
        add(campo, BorderLayout.CENTER);
    }
}
