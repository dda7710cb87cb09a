/*
 * Fills a form-style parameter string for a registration request, sends it through the no-argument
 * request method inherited from UrlRequest, reads the entire reply, and reports whether the reply
 * contains "true". The constructor sets the inherited site, path and empty credentials, and
 * request must then fill the inherited parameter field before the send. If the first send throws
 * an IOException, the scheme is switched to https and the send is repeated once.
 */
package com.garderel.registration;

import com.garderel.net.UrlRequest;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;

public class RegistrationRequest extends UrlRequest
{
    private static final String _paramTemplate = "name=XXnameXX&email=XXemailXX&company" +
        "=XXcompanyXX&key=XXkeyXX&product=XXproductXX&version=XXversionXX";

    /** 
     * Creates a new RegistrationRequest object. 
     */
    public RegistrationRequest(String site, String path)
    {
        if(!site.startsWith("http"))
            _site = "http://" + site;
        else
            _site = site;
        
        _user = null;
        _pass = null;
        _path = path;
    }
        
    /** 
     * Sends the registration request and returns true only when
     * the response contains "true".
     */
    public boolean request(String name, String email, String company, String key,
            String product, String version) throws IOException
    {
        // Name, email, company and key are URL-encoded as UTF-8; product and version are inserted
        // as given.
        _parameters = _paramTemplate.replaceAll("XXnameXX", "" + URLEncoder.encode(name, "UTF-8"));
        _parameters = _parameters.replaceAll("XXemailXX", "" + URLEncoder.encode(email, "UTF-8"));
        _parameters = _parameters.replaceAll("XXcompanyXX", "" + URLEncoder.encode(company, "UTF-8"));
        _parameters = _parameters.replaceAll("XXkeyXX", "" + URLEncoder.encode(key, "UTF-8"));
        _parameters = _parameters.replaceAll("XXproductXX", "" + product);
        _parameters = _parameters.replaceAll("XXversionXX", "" + version);

        //percent encode remaining '@', ' ' and '+' characters.
        _parameters = _parameters.replaceAll("@", "%40");
        _parameters = _parameters.replaceAll(" ", "%20");
        _parameters = _parameters.replaceAll("\\+", "%2B");

        InputStream is;

        try
        {
            is = request();
        }
        catch(IOException e)
        {
            _site = _site.replace("http", "https");
            is = request();
        }
        
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        
        int result = is.read();
        while(result != -1)
        {
            buf.write( (byte) result );
            result = is.read();
        }
        
        // The no-argument toString decodes the bytes with the platform default charset.
        String s = buf.toString();
        
        System.out.println("website result " + s);

        // A match anywhere counts, so a reply such as "registered=true" returns true.
        return s == null ? false : s.contains("true");
    }

    public static void main(String[] args)
    {
        RegistrationRequest req = new RegistrationRequest("http://localhost:8084/eqserver",
                "public/registration");
        
        try
        {
            boolean result = req.request("testname", "email", "testcompany", "testkey",
                    RegistrationProps.WAVES, "testversion");
            
            if(result)
                System.out.println("Success!");
            else
                System.out.println("No Success!");
        }
        catch (IOException ex)
        {
            System.out.println("exception");
        }
    }
}
