/*
 * Stand-in for the outside FTP server that the FTP tools (FtpGetter, FtpMover, FtpClient) reach on
 * port 21: it starts the project's own SeisFtpServer (Apache FtpServer) with one user whose home is
 * a folder, and runs until killed.
 * Start: java -cp "target/classes:target/lib/*" ftphost.FtpHost <port> <folder> <user> <password>
 */
package ftphost;

import com.garderel.ftpserver.SeisFtpServer;

import java.io.File;

public class FtpHost {

    public static void main(String[] args) throws Exception {
        new File(args[1]).mkdirs();
        SeisFtpServer server = new SeisFtpServer();
        server.init(true, new File(args[1]).getAbsolutePath(), Integer.parseInt(args[0]), args[2], args[3], 300, 10);
        server.start();
        System.out.println("FTP stand-in on port " + args[0] + " serving " + args[1] + (server.running() ? "" : " FAILED"));
    }
}
