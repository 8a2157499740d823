/*
 * Produces an encrypted key from a license string plus the current date and a clock time 30
 * minutes ahead, using jasypt's BasicTextEncryptor; "?" is returned when encryption is not
 * possible.
 */
package jalralio.xsaver;

import java.time.LocalDate;
import java.time.LocalTime;

import org.jasypt.exceptions.EncryptionOperationNotPossibleException;
import org.jasypt.util.text.BasicTextEncryptor;

public class Validation {
        
    public static String generateKey(String lic) {
        lic = lic.toUpperCase();
        LocalDate date = LocalDate.now();
        LocalTime time = LocalTime.now().plusMinutes(30);
        // Plain text layout is year,month,day,hour,minute,LICENSE, with no zero padding.
        String pet = ""+date.getYear()+","+date.getMonthValue()+","+date.getDayOfMonth()+","+time.getHour()+","+time.getMinute()+","+lic;
        System.out.println("Estructura: " + pet);	
        try {	
            BasicTextEncryptor textEncryptor = new BasicTextEncryptor();
            textEncryptor.setPassword("ENCRYPTION_PASSWORD");
            return textEncryptor.encrypt(pet);
        } catch(EncryptionOperationNotPossibleException ex) {
            return "?";
        }       
    }    
}
