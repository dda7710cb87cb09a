package com.garderel.servlet;

import com.garderel.util.PropertyFile;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.regex.Matcher;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * Creates and executes property page forms.
 *
 */
public class PropertyForm
{
  String _sessionPath = null;
  PropertyFile _props = null;
  static boolean UPDATEFLIPFLOP = false;
  ArrayList<String> _checkBoxes = new ArrayList<String>();
  //Passwords are saved scrambled, but strings can be unscrambled
  ArrayList<String> _passwords = new ArrayList<String>();

  //Remember if session changes to clear lists
  String _previousSession = "";

  /**
   * Creates a form for  the properties file named filename in the
   * parent directory of the servlet's real path.
   * @param session the servlet session
   * @param filename the property filename
   */
  public void init(HttpSession session, String filename)
  {
    _sessionPath = session.getServletContext().getRealPath(File.separator);
      String path = (new File(_sessionPath)).getParent();
      init(path + File.separator + filename);
      //The lists belong to the session: a form made for each request takes on its last form's lists
      PropertyForm last = (PropertyForm) session.getAttribute(PropertyForm.class.getName());
      if (last != null)
      {
          _checkBoxes = last._checkBoxes;
          _passwords = last._passwords;
          _previousSession = last._previousSession;
      }
      session.setAttribute(PropertyForm.class.getName(), this);
  }

  /**
   * Creates a form for  the properties file at path
   * @param path the property file path
   */
  public void init(String path)
  {
    _props = new PropertyFile(path);
    try
    {
        _props.load();
    }
    catch (IOException ioe)
    {
        System.out.println("ProperyForm Error: " + ioe.getMessage() + "  " + path);
    }
  }


  /**
   * After a property form has been submitted the program should call this routine
   * to do some work.
   */
  public String doRequest(ServletRequest request)
  {
    HttpServletRequest httpRequest = (HttpServletRequest) request;
    boolean found = false;
    String returnStr = "";

    _sessionPath = httpRequest.getRequestURI();

    //If we change sessions, clear out settings
    if (_sessionPath.equals(_previousSession))
    {
        //Clear previous checkboxes if requested.
        //This will make all keys starting with the string be empty.
        String clearPrefix = request.getParameter("_clearprefix");
        if (clearPrefix != null && clearPrefix.length() > 0)
        {
            for (Enumeration keys = _props.keys(); keys.hasMoreElements() ; )
            {
                String key = (String)keys.nextElement();
                if (key.startsWith (clearPrefix)) _props.put(key, "");
            }
        }
    }
    else
    {
        _checkBoxes.clear();
        _passwords.clear();
    }

    _previousSession = _sessionPath;

    //A hidden input item called _checkboxsuffixes lists any routes with checkboxes that don't
    // have a unique route name, but we get a unique combination of routename and suffix
    String checkboxSuffixStr = request.getParameter("_checkboxsuffixes");
    String[] checkboxSuffixes = new String[0];
    if (checkboxSuffixStr != null)
    {
        checkboxSuffixes = checkboxSuffixStr.split(" ");
    }

    // Set val for each name
    for (Enumeration e = request.getParameterNames() ; e.hasMoreElements() ;)
    {
      //List of names of key,val pairs submitted
      String key = (String)e.nextElement();
      String val = request.getParameter(key);
      boolean suffixFound = false;

      //If key suffix in the list skip it for now, since
      //checkbox groups need to have a test for completeness
        for (String checkboxSuffix : checkboxSuffixes)
        {
            if (key.endsWith(checkboxSuffix)) suffixFound = true;
        }

        if (suffixFound || _checkBoxes.contains(key))
        {
            //If a checkbox is not found in the request, it is false
            if (!_checkBoxes.contains(key))
            {
                _checkBoxes.add(key);
            }
        }
        else if (_passwords.contains(key))     // Passwords are stored scrambled
        {
            val = PropertyFile.scramble(val);
            if (!key.startsWith("_")) _props.put(key, val);
            found = true;
        }
        else
        {
            if (!key.startsWith("_")) _props.put(key, val);
            found = true;
        }
    }
    //After reading all checkboxes, if found is true, we have at least one non-checkbox
    //We need to check for false checkboxes and set these to "false" in the property file.
    if (found)
    {
        for(String key: _checkBoxes)
        {
            //If value is null (not found) we have a false checkbox
            String val = request.getParameter(key);
            if (val == null)
            {
                _props.put(key,"false");
            }
            else
            {
                _props.put(key, "true");
                found = true;
            }
        }
    }

    // Write changes out
    if (found)
    {
      try
      {
        _props.store();

        //A flip flop is toggled on each save
        if (!UPDATEFLIPFLOP)
        {
            returnStr = "- Saved -";
        }
        else
        {
            returnStr = "- Saved -";
        }
        UPDATEFLIPFLOP = !UPDATEFLIPFLOP;
      }
      catch (IOException ioe) { returnStr = "Error:" + ioe.getMessage();  }
    }

    return returnStr;
  }

  /**
   * Returns a string of html used to input information from a web form.
   * @param key property key name
   * @param width the width of the form item
   * @return an html text item
   */
  public String makeItem(String key, int width)
  {
    String base =
    "<input type=\"text\" id=\"ID\" name=\"NAME\" value=\"VALUE\" size=\"SIZE\">";

    base = base.replaceFirst("SIZE", ""+width);

    String vals = _props.getStr(key, "");
    base = base.replaceFirst("VALUE", Matcher.quoteReplacement(escapeHtml(vals)));
    base = base.replaceFirst("NAME", key);
    base = base.replaceFirst("ID", key);

    return base;
  }

  /**
   * Returns a string of html used to input information from a web form.
   * @param key property key name
   * @param rows number of rows
   * @param cols width in characters
   * @return an html text area item
   */
  public String makeTextArea(String key, int rows, int cols)
  {
    String base =
    "<textarea id=\"ID\" name=\"NAME\" rows=\"ROWS\" cols=\"COLS\">VALUE</textarea>";

    base = base.replaceFirst("ROWS", ""+rows);
    base = base.replaceFirst("COLS", ""+cols);

    String vals = _props.getStr(key, "");
    base = base.replaceFirst("VALUE", Matcher.quoteReplacement(escapeHtml(vals)));
    base = base.replaceFirst("NAME", key);
    base = base.replaceFirst("ID", key);

    return base;
  }

  /**
   * Returns a string of html used to pass property file information in a web form.
   * @param key property key name
   * @return an html hidden item
   */
  public String makeHiddenItem(String key)
  {
    String base =
    "<input type=\"hidden\" id=\"ID\" name=\"NAME\" value=\"VALUE\">";

    String vals = _props.getStr(key, "");
    base = base.replaceFirst("VALUE", Matcher.quoteReplacement(escapeHtml(vals)));
    base = base.replaceFirst("NAME", key);
    base = base.replaceFirst("ID", key);

    return base;
  }

  public String makePassword(String key, int width)
  {
  String base =
  "<input type=\"password\" id=\"ID\" name=\"NAME\" value=\"VALUE\" size=\"SIZE\">";

  base = base.replaceFirst("SIZE", ""+width);

  String vals = _props.getStr(key, "");
  vals = PropertyFile.unscramble(vals);
  base = base.replaceFirst("VALUE", Matcher.quoteReplacement(escapeHtml(vals)));
  base = base.replaceFirst("NAME", key);
  base = base.replaceFirst("ID", key);

  // Remember this key as a password field
  if (!_passwords.contains(key))
        _passwords.add(key);

  return base;
  }

  /**
   * Returns a string of html used to input checkbox information in a web form.
   * @param key property key name
   * @return an html checkbox item
   */
  public String makeCheckBoxItem(String key)
  {
    String base =
    "<input type=\"checkbox\" id=\"ID\" name=\"NAME\" value=\"VALUE\" ISCHECKED>";

    String vals = _props.getStr(key, "");

    if (isTrue(vals)) {
       base = base.replaceFirst("ISCHECKED", "CHECKED");
       base = base.replaceFirst("VALUE", "on");
    }
    else  {
        base = base.replaceFirst("ISCHECKED", "");
        base = base.replaceFirst("VALUE", "off");
    }
    base = base.replaceFirst("NAME", key);
    base = base.replaceFirst("ID", key);
    // Remember this key as a checkbox
    if (!_checkBoxes.contains(key))
        _checkBoxes.add(key);

    return base;
  }

  /**
   * Returns a string of html used to input checkbox group information in a web form.
   * One checkbox is made for each key in the read keys list; it is checked if the key
   * is also in the read values list.
   * @param readKeysKey property key of a comma-delimited list of checkbox keys
   * @param readValuesKey property key of a comma-delimited list of checked keys
   * @param writeKeysKey  name of the hidden item that returns the key list
   * @param writeValuesKey name of the hidden item that returns the checked keys
   * @param name name given to each checkbox item, prefixed with "_"
   * @return the html checkboxes followed by the hidden items
   */
  public String makeCheckBoxItems(
                                  String readKeysKey,
                                  String readValuesKey,
                                  String writeKeysKey,
                                  String writeValuesKey,
                                  String name)
  {
    StringBuilder checkboxesHtml = new StringBuilder("");

    String keys = _props.getStr(readKeysKey, "");
    String values = _props.getStr(readValuesKey, "");
    for (String key : keys.split(","))
    {
        if (key.length() == 0) continue;
        String base =
        "<input type=\"checkbox\" id=\"ID\" name=\"NAME\" value=\"VALUE\" ISCHECKED>LABEL";
        //We add a prefix so the web server knows we are dealing with routes delivered in a list
        base = base.replaceFirst("NAME", "_" + name);
        String keyHtml = Matcher.quoteReplacement(escapeHtml(key));
        base = base.replaceFirst("VALUE", keyHtml);
        base = base.replaceFirst("LABEL", keyHtml);
        base = base.replaceFirst("ID", keyHtml);

        //Convert the values to a List and use its contains
        List<String>vals = Arrays.asList(values.split("\\s*,\\s*"));
        if (vals.contains(key))
        {

            base = base.replaceFirst("ISCHECKED", "CHECKED");
        }
        else
        {
            base = base.replaceFirst("ISCHECKED", "");
        }
        checkboxesHtml.append(base);
    }

    //Note that keys are not in a checkbox list so we need to put a running list in a hidden  variable
    String hiddenInputs = "<input type='hidden' name='"+writeValuesKey+"' id='_"+name+"'>"
            +"<input type='hidden' name='"+writeKeysKey+"' value='"+escapeHtml(keys)+"'>";
    checkboxesHtml.append(hiddenInputs);
    return checkboxesHtml.toString();
  }

  /**
   * Returns a string of html used to input information from a web form
   * @param readKey   property key to read the value from
   * @param writeKey  name of the web item
   * @param width The width of the input item
   * @return an html text item
   */
  public String makeItem(String readKey, String writeKey, int width)
  {
    String base =
    "<input type=\"text\" name=\"NAME\" value=\"VALUE\" size=\"SIZE\">";

    base = base.replaceFirst("SIZE", ""+width);

    String vals = _props.getStr(readKey, "");
    base = base.replaceFirst("VALUE", Matcher.quoteReplacement(escapeHtml(vals)));
    base = base.replaceFirst("NAME", writeKey);

    return base;
  }

  public String makePassword(String readKey, String writeKey, int width)
  {
    String base =
    "<input type=\"password\" name=\"NAME\" value=\"VALUE\" size=\"SIZE\">";

    base = base.replaceFirst("SIZE", ""+width);

    String vals = _props.getStr(readKey, "");
    vals = PropertyFile.unscramble(vals);
    base = base.replaceFirst("VALUE", Matcher.quoteReplacement(escapeHtml(vals)));
    base = base.replaceFirst("NAME", writeKey);

    // Remember this key as a password field
    if (!_passwords.contains(writeKey))
        _passwords.add(writeKey);

    return base;
  }

  // ----------------------------------------------
  //isTrue
  //!  check true strings
  /*!
  <P> check true strings
  @param val The value to check.
  @return true for "on", "true", "yes" or "0"
  */
  // ----------------------------------------------
  public boolean isTrue(String val)
  {
      boolean on =    val.equalsIgnoreCase("on");
      boolean truth = val.equalsIgnoreCase("true");
      boolean yes =   val.equalsIgnoreCase("yes");
      boolean zero =  val.equalsIgnoreCase("0");

      return on || truth || yes || zero;
  }

    // ----------------------------------------------
    //isEmpty
    //!  check if the property value is the empty string
    /*!
    <P> check if the property value is the empty string
    @param key The name string used as a key.
    @return true if the value is empty
    */
    // ----------------------------------------------
    public boolean isEmpty(String key)
    {
        String val = _props.getStr(key, "");
        return val.equals("");
    }
  // ----------------------------------------------
  // makeCheckBoxItem Returns a checkbox item
  //!  Use to make checkbox real boolean items.
  /*!
  <P>  use this for basic boolean properties coupled to a web checkbox item
  @param readKey   name of property to read
  @param writeKey  name of the web item
  @return String string of html commands
  */
  // ----------------------------------------------
  public String makeCheckBoxItem(String readKey, String writeKey)
  {
    String base =
    "<input type=\"checkbox\" name=\"NAME\" value=\"VALUE\" ISCHECKED>";

    base = base.replaceFirst("NAME", writeKey);

    String vals = _props.getStr(readKey, "");

    if (isTrue(vals)) {
       base = base.replaceFirst("ISCHECKED", "CHECKED");
       base = base.replaceFirst("VALUE", "on");
    }
    else  {
        base = base.replaceFirst("ISCHECKED", "");
        base = base.replaceFirst("VALUE", "off");
    }
    // Remember this key as a checkbox
    if (!_checkBoxes.contains(writeKey))
        _checkBoxes.add(writeKey);

    return base;
  }

  /**
   * Returns a string of html comprising the HTML for a SELECT input
   * @param readKey property key holding the selected value
   * @param writeKey name of the SELECT item
   * @param names The names to display in the SELECT list
   * @param vals The values which are passed to the server with each name.
   * @return String the html string for the complete select
   */
  public String makeSelectItem(String readKey, String writeKey, String names[], String vals[])
  {
    String val;
    String base = "<SELECT name=\""+writeKey+"\">\n";

    val = _props.getStr(readKey, "");
    for (int i=0; i<names.length && i<vals.length; i++)
    {
        base += "<option value=\"" + vals[i] + "\"";
        if (vals[i].equalsIgnoreCase(val)) base += " selected";
        base += ">" + names[i] + "</option>\n";
    }
    base += "</SELECT>\n";

    return base;
  }

  public PropertyFile getProps()
  {
      return _props;
  }

  private static String escapeHtml(String s)
  {
      StringBuilder sb = new StringBuilder(s.length());
      for (char c : s.toCharArray())
      {
          switch (c)
          {
              case '&': sb.append("&amp;"); break;
              case '<': sb.append("&lt;"); break;
              case '>': sb.append("&gt;"); break;
              case '"': sb.append("&quot;"); break;
              case '\'': sb.append("&#39;"); break;
              default: sb.append(c);
          }
      }
      return sb.toString();
  }
}
