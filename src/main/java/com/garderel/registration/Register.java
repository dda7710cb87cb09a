/*
 * Shows a modal registration dialog, sends the entered name, email, company and key with the
 * product and version to a registration server through RegistrationRequest, and on a reply
 * containing "true" creates a marker file at the configured path. When the request fails, the user
 * is asked whether to try again: yes runs register again from the start, and no gives up. The
 * return value of register and the flag read by isSuccess mean different things, so callers that
 * need to know whether registration happened must check isSuccess after register returns.
 */
package com.garderel.registration;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import javax.swing.JOptionPane;

public class Register
{
    private String _regFilepath;
    private String _regSite;
    private String _regPath;
    private String _product;
    private String _version;

    private static final String TRY_AGAIN_MESSAGE = "<html><p align='center'>Error: "
            + "Unable to register this product.</p> <p align='center'>"
            + "Please make sure you are connected to the internet.</p> "
            + "<p>If the problem persists contact www.vendor.example/contact/</a></p>"
            + "<br><p align='center'>Try Again?</p?</html>";
    public static final String ERROR_MESSAGE = "<html><p align='center'>"
            + "Error: Unable to register this product.</p><p>Please "
            + "contact https://www.vendor.example/contact/</p></html>";
    public static final String SUCCESS_MESSAGE = "<html><p align='center'>"
            + "Successfully Registered</p></html>";
    
    /**
     * Becomes true only once the marker file step finishes without an IOException; it stays false
     * when the user cancels or declines a retry, even though register returns true in those cases.
     */
    private boolean success = false;

    public Register(String _regFilepath, String _regSite, String _regPath, String _product, String _version)
    {
        this._regFilepath = _regFilepath;
        this._regSite = _regSite;
        this._regPath = _regPath;
        this._product = _product;
        this._version = _version;
    }

    /**
     * Returns false only when creating the marker file throws, including inside a retry;
     * cancelling, a successful registration and declining to retry all return true.
     */
    public boolean register()
    {
        RegistrationDialog dialog = new RegistrationDialog(null, true);
        dialog.setAlwaysOnTop(true);
        dialog.showDialog();

        // A dialog result of 0 skips the server entirely and falls through to return true.
        if(dialog.result != 0)
        {
            RegistrationRequest req = new RegistrationRequest(_regSite, _regPath);
    
            boolean result = false;
            
            // An IOException leaves result false, so network errors lead to the retry prompt
            // rather than out of the method.
            try
            {
                result = req.request(dialog.getUserName(), dialog.getEmail(), dialog.getCompany(),
                        dialog.getKey(), _product, _version);
            }
            catch (IOException ex)
            {
                System.out.println("exception in req.request()");
                System.out.println(ex.getMessage());
                System.out.println(Arrays.toString(ex.getStackTrace()));
            }
            
            if(result)
            {
                File file = new File(_regFilepath);
    
                try
                {
                    // createNewFile returns false without throwing when the file already exists,
                    // and success is still set in that case.
                    file.createNewFile();
                    success = true;
                }
                catch (IOException ex)
                {
                    System.out.println("Unable to create registration file");
                    System.out.println(ex.getMessage());
                    return false;
                }
            }
            else
            {
                int selected = javax.swing.JOptionPane.showConfirmDialog(null,
                        TRY_AGAIN_MESSAGE, "Error", JOptionPane.YES_NO_OPTION, JOptionPane.PLAIN_MESSAGE);
    
                // showConfirmDialog returns 0 for the Yes button; each retry reopens the dialog
                // through a recursive call, so every retry adds a stack frame.
                if(selected == 0)//try again
                {
                    result = register();
                }
                else//do not try again
                {
                    // Declining the retry reports true although success stays false.
                    result = true;
                }
            }

            return result;
        }
        return true;
    }
    
    public boolean isSuccess()
    {
        return success;
    }

    /**
     * Manual test entry point using a fixed local server address and file path.
     */
    public static void main(String[] args)
    {
        Register reg = new Register(
                "/home/user/eqsuite/regfile.txt",
                "http://localhost:8084/eqserver",
                "public/registration",
                "waves",
                "test"
        );
        reg.register();
    }
}
