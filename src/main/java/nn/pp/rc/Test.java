/*
 * Starts the console application jar in a child process for the host in rc.test.host, ignoring any
 * launch IOException.
 */
package nn.pp.rc;

import java.io.IOException;

public class Test {

    public static void main(String[] args) {
        try{
            Runtime.getRuntime(). exec
                    ("java -jar RemoteConsoleApplication.jar " +
                    System.getProperty("rc.test.host", "192.168.10.237") + " ADMIN <password>");
        }catch(IOException ioe){

        }

    }
}
