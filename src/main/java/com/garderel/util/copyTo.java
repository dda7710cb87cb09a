package com.garderel.util;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Polls the source directory every half second, forever. Each regular file whose name does not
 * start with '~' and that has not changed for half a second is copied to every destination under a
 * '~'-prefixed name, renamed into place, and then the source is deleted.
 */
public class copyTo extends Thread
{
   /**
    * Counts constructions across all instances.
    */
   private static int incarnations = 0;
   
   /**
    * One buffer is reused for every file, so each instance copies one file at a time on its own
    * thread.
    */
   private byte[] buffer = new byte[1024];
   private File sourceDir = null;
   private DataInputStream DIS = null;
   private DataOutputStream DOS = null;
   private String[] destinations = null;

   public copyTo(String copyFromDirectory, String[] copyToDirectories)
   {
      sourceDir = new File(copyFromDirectory);
      destinations = copyToDirectories;
      incarnations++;
      System.out.println("number of incarnations " + incarnations);
   }
   
   @Override
   public void run()
   {
      while(true)
      {
         try 
         {
            // An interrupt is only printed; the loop keeps running.
            sleep(500); // wait a half a second
         }
         catch(InterruptedException ie)
         {
            System.out.println(ie.toString());
         }
         File[] files = sourceDir.listFiles();
         
         if (files != null) // directory might have gone away on us.
         {
            System.out.println("number of files " + files.length);
            for(File file : files)
            {
               // A file changed in the last half second is still being written, so it waits for a
               // later poll.
               if (file.getName().charAt(0) != '~' && !file.isDirectory() && System.currentTimeMillis() - file.lastModified() > 500)
               {
                  boolean copied = true;
                  for (int place = 0; place < destinations.length; place++) // for each destination directory
                  {
                     // get input
                     try 
                     {
                        DIS = new DataInputStream(new FileInputStream(file));
                     }
                     catch (FileNotFoundException fnf)
                     {
                        System.out.println(fnf.toString());
                        copied = false;
                        continue;
                     }
                     // get output ready
                     try
                     {
                         DOS = new DataOutputStream(new FileOutputStream(new File(destinations[place] + File.separator + "~" + file.getName())));
                     }
                     catch (IOException ioe)
                     {
                        System.out.println(ioe.toString());
                        copied = false;
                        try
                        {
                           DIS.close();
                        }
                        catch (IOException cioe)
                        {
                           System.out.println(cioe.toString());
                        }
                        continue;
                     }
                     // start reading and writing
                     int numAvailable = 0;
                     boolean copying = true;
                     boolean ok = true;
                     try
                     {
                        try
                        {
                           while(copying)
                           {
                              // available() is treated as the bytes left. For 2500 bytes this
                              // copies 1024, 1024, then 452 and stops.
                              numAvailable = DIS.available();
                              if (numAvailable > buffer.length)
                              {
                                 DIS.readFully(buffer);
                                 DOS.write(buffer, 0, buffer.length);
                              }
                              else
                              {
                                 DIS.readFully(buffer, 0, numAvailable);
                                 DOS.write(buffer, 0, numAvailable);
                                 copying = false;
                              }
                           }
                           // Bytes that arrived during the copy mean the file is still being
                           // written: this copy is short, so it is not renamed and the source stays.
                           if (DIS.available() > 0)
                           {
                              ok = false;
                           }
                        }
                        catch (EOFException eofe)
                        {
                           System.out.println(eofe.toString());
                           ok = false;
                           copying = false;
                        }
                        catch (IOException ioe)
                        {
                           System.out.println(ioe.toString());
                           ok = false;
                        }
                        try
                        {
                           DOS.close(); // close the outputs
                        }
                        finally
                        {
                           DIS.close(); // close the inputs
                        }
                        
                     }
                     catch (IOException ioe)
                     {
                        System.out.println(ioe.toString());
                        ok = false;
                     }

                     // The rename happens only after both streams are closed, so the final name
                     // appears once the copy has finished.
                     File outFile = new File(destinations[place] + File.separator + "~" + file.getName());
                     File finalFile = new File(destinations[place] + File.separator + file.getName());
                     if (!ok || (finalFile.exists() && !finalFile.delete()) || !outFile.renameTo(finalFile))
                     {
                        copied = false;
                     }
                  } // for each destination directory
                  
                  // now delete the input file from the ftpDir
                  try
                  {
                     // Deletion happens after all destinations are done. File.delete reports
                     // failure by returning false; only SecurityException is caught here.
                     if (copied)
                     {
                        file.delete();
                     }
                  }
                  catch (SecurityException sc)
                  {
                     System.out.println(sc.toString());
                  }
               }
            
            } // for each file
         } // if possibly there were some files!
      } // loop forever
   }
   
   /**
    * With no arguments the built-in paths are used. The first argument is the watched directory
    * and the rest are destinations. With a single argument there are no destinations, so files are
    * deleted without being copied.
    */
   public static void main(String[] args)
   {
      String[] testArray = {new String("C:\\inetpub\\ftproot"), new String("C:\\out")};
      if (args.length == 0)
      {
         args = testArray; // for testing
      }
      
      String directoryToWatch = args[0];
      File f = new File(directoryToWatch);
      f.mkdirs();
      boolean created = false;
      
      String[] directoriesToCopyTo = new String[args.length-1];
      for(int i = 0; i < directoriesToCopyTo.length; i++)
      {
         directoriesToCopyTo[i] = args[i+1];
         f = new File(directoriesToCopyTo[i]);
         created = f.mkdirs();
      }

      copyTo copier = new copyTo(directoryToWatch, directoriesToCopyTo);
      copier.start();
   }
}
