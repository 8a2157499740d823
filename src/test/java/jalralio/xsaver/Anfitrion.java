/*
 * Entry point for the child JVMs started by AnfitrionesTest. args[0] becomes os.name, args[1]
 * picks the job, and the remaining arguments are the job's inputs. Results go to standard output
 * as lines that the test filters by prefix.
 */
package jalralio.xsaver;

import java.util.Arrays;

/**
 * Test helper run in its own JVM: pretends to be the system named in args[0] (set after the JDK's
 * process launcher has read the real one) and runs a job of the Windows or Mac branches.
 */
public class Anfitrion {

    public static void main(String[] args) throws Exception {
        new ProcessBuilder("true").start().waitFor();
        System.setProperty("os.name", args[0]);
        switch (args[1]) {
            case "ServiceFetcher":
                ServiceFetcher.main(new String[0]);
                break;
            case "servicio":
                for (ServiceFetcher.Service servicio : ServiceFetcher.getServices()) {
                    if (servicio.getService().equals(args[3])) {
                        // args[2] is the action and args[3] the service name; any action other
                        // than stop or start deletes the service.
                        boolean resultado = args[2].equals("stop") ? servicio.stop() : args[2].equals("start") ? servicio.start() : servicio.delete();
                        System.out.println("resultado " + resultado);
                    }
                }
                break;
            case "doctor":
                for (String log : Arrays.copyOfRange(args, 2, args.length)) {
                    // A new Settings is built for each log, so each path is analysed on its own;
                    // an empty result prints "salud vacio".
                    Settings settings = new Settings();
                    settings.setLogger(log);
                    System.out.println("salud " + Doctor.analize(settings).map(r -> r.getFirstValue().toString()).orElse("vacio"));
                }
                break;
            default:
                // Any other job runs args[2] through MacRunner. The brackets show the output
                // exactly, as in "[uno\ndos\n]", or "[vacio]" when nothing came back.
                System.out.println("[" + MacRunner.execute(args[2], true).map(ExecutionResult::getOutput).orElse("vacio") + "]");
        }
        // The explicit exit with 0 ends the JVM even if a job left non-daemon threads running.
        System.exit(0);
    }
}
