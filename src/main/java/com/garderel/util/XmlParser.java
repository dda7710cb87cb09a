/*
 * Builds, searches, serializes and parses DOM documents through static helpers that share no
 * state. Writing starts from createWriteDoc; the addElement overloads turn numbers, dates or text
 * into a text child of a new element appended under a parent, and findOrCreate reuses a matching
 * child before adding one. Reading starts from createReadDoc; the find methods scan only the
 * direct children of a parent by node name, and the typed readers fall back to a caller default
 * when the text is absent or cannot be parsed. getText and writeToFile serialize a document, and
 * getDate parses the same timestamp layout that addCurrentDate writes.
 */
package com.garderel.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.Scanner;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.SAXException;

public class XmlParser
{

   public static Document createWriteDoc()
   {
      Document doc;
      try
      {
         DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
         factory.setValidating(true);
         factory.setIgnoringElementContentWhitespace(true);
         DocumentBuilder builder = factory.newDocumentBuilder();
         doc = builder.newDocument();
      }
      catch (ParserConfigurationException ex)
      {
         // A failed factory setup yields null rather than an exception, so callers must check the
         // result before appending to it.
         doc = null;
      }
      return doc;
   }

   public static Element addCurrentDate(Document doc, Element parent, String name)
   {
      SeisCalendar utc = new SeisCalendar().getUtcTime();
      // Each field is zero-padded and no zone suffix is written, which is the layout getDate
      // parses back as UTC; a year of 987 is written as 0987.
      String txt = String.format("%04d-%02d-%02dT%02d:%02d:%02d",
                                 utc.getYear(),
                                 utc.getMonth(),
                                 utc.getDay(),
                                 utc.getHour(),
                                 utc.getMinute(),
                                 utc.getSecond());

      return addElement(doc, parent, name, txt);
   }

   public static Element addElement(Document doc, Element parent, String name, double num, int decPlaces)
   {
      // The doubled percent sign survives as a literal, so decPlaces 2 produces the pattern "%.2f"
      // and 3.14159 is written as "3.14"; the decimal separator follows the JVM default locale.
      String fmt = String.format("%%.%df", decPlaces);
      String txt = String.format(fmt, num);
      return addElement(doc, parent, name, txt);
   }

   public static Element addElement(Document doc, Element parent, String name, int i)
   {
      String txt = String.format("%d", i);
      return addElement(doc, parent, name, txt);
   }

   public static Element addElement(Document doc, Element parent, String name, String text)
   {
      String content;
      // Null or empty text is stored as "-", so an element always has a text child; the numeric
      // readers cannot parse "-" and return their default for it.
      if (text == null || text.length() == 0)
      {
         content = "-";
      }
      else
      {
         content = text;
      }
      
      Element e = addElement(doc, parent, name);
      Text txt = doc.createTextNode(content);
      e.appendChild(txt);
      return e;
   }

   public static Element addElement(Document doc, Element parent, String name)
   {
      Element e = doc.createElement(name);
      parent.appendChild(e);
      return e;
   }

   public static Element findOrCreate(Document doc, Element parent, String name, String attribute, String wanted)
   {
      // Only direct children are searched; a newly created element gets the attribute set, so a
      // repeat call with the same arguments finds it instead of adding a duplicate.
      Element e = findElement(parent, name, attribute, wanted);
      if (e == null)
      {
         e = addElement(doc, parent, name);
         e.setAttribute(attribute, wanted);
      }
      
      return e;
   }

   public static Element findElement(Element parent, String name, String attribute, String wanted)
   {
      NodeList children = parent.getChildNodes();
      for(int i = 0; i<children.getLength(); i++)
      {
         Node node = children.item(i);
         if (node.getNodeName().equals(name))
         {
            Element c = (Element)node;
            // getAttribute returns an empty string when the attribute is missing, so a wanted
            // value of "" matches children that lack the attribute.
            String val = c.getAttribute(attribute);
            if (val.equals(wanted))
            {
               return c;
            }
         }
      }
      
      return null;
   }
   
   /**
    * Returns the first direct child with an exactly matching name; grandchildren are not searched,
    * and null means no match.
    */
   public static Element findElement(Element parent, String name)
   {
      NodeList children = parent.getChildNodes();
      for(int i = 0; i<children.getLength(); i++)
      {
         Node c = children.item(i);
         if (c.getNodeName().equals(name))
         {
            return (Element)c;
         }
      }
      
      return null;
   }
   
   /**
    * With no matches the result is an empty list, never null, and children appear in document
    * order.
    */
   public static LinkedList<Element> findElements(Element parent, String name)
   {
      LinkedList<Element> elements = new LinkedList<>();
      
      NodeList children = parent.getChildNodes();
      for(int i = 0; i<children.getLength(); i++)
      {
         Node c = children.item(i);
         if (c.getNodeName().equals(name))
         {
            elements.add((Element)c);
         }
      }
      
      return elements;
   }   

   public static Element findElement(Document doc, String name)
   {
      // The search covers the children of the document's first child node; unlike the other
      // finders, names are compared ignoring case, and the loop stops at the first hit.
      Node fdsn = doc.getChildNodes().item(0);
      NodeList nodes = fdsn.getChildNodes();
      Element ele = null;
      
      int len = nodes.getLength();
      for (int i = 0; i < len && ele == null; i++)
      {
         Node netNode = nodes.item(i);
         if (netNode.getNodeName().equalsIgnoreCase(name))
         {
            ele = (Element)netNode;
         }
      }

      return ele;
   }
   
      public static String findElementText(Element parent, String name)
   {
      String txt = null;
      NodeList children = parent.getChildNodes();
      
      int len = children.getLength();
      // The loop ends once txt is set, so the first matching child wins; getTextContent joins the
      // text of all its descendants, so a nested child's text is included.
      for(int i = 0; i<len && txt == null; i++)
      {
         Node n = children.item(i);
         String nn = n.getNodeName();
         if (n.getNodeName().equals(name))
         {
            txt = n.getTextContent();
         }
      }
      
      return txt;
   }
   
   public static float findElementFloat(Element parent, String name, float defaultValue)
   {
      String txt = findElementText(parent, name);
      float f = defaultValue;
      // A missing element returns the default silently, while text that fails to parse is printed
      // and also gives the default, for example "-" or "abc".
      if (txt != null)
      {
         try
         {
            f = Float.parseFloat(txt);
         }
         catch (NumberFormatException nfe)
         {
            System.out.println("findElementFloat error.  Cannot parse: " + txt);
            f = defaultValue;
         }
      }
      
      return f;
   }
   
   public static double findElementDouble(Element parent, String name, double defaultValue)
   {
      String txt = findElementText(parent, name);
      double d = defaultValue;
      if (txt != null)
      {
         try
         {
            d = Double.parseDouble(txt);
         }
         catch (NumberFormatException nfe)
         {
            System.out.println("findElementDouble error.  Cannot parse: " + txt);
            d = defaultValue;
         }
      }
      
      return d;
   }
   
   public static int findElementInt(Element parent, String name, int defaultValue)
   {
      String txt = findElementText(parent, name);
      int i = defaultValue;
      
      if (txt != null)
      {
         try
         {
            // Unlike the float and double readers, a failed parse is not printed; "3.5" fails
            // parseInt and gives the default.
            i = Integer.parseInt(txt);
         }
         catch (NumberFormatException nfe)
         {
            i = defaultValue;
         }
      }
      
      return i;
   }

   public static String getText(Document doc, boolean removeBlankLines)
   {
      try
      {
         Source domSource = new DOMSource(doc);
         TransformerFactory factory = TransformerFactory.newInstance();
         // Sets the indent width of the built-in transformer to two spaces; the INDENT property
         // below is what turns indentation on.
         factory.setAttribute("indent-number", 2);
         Transformer trans = factory.newTransformer();
         trans.setOutputProperty(OutputKeys.INDENT, "yes");
         StringWriter writer = new StringWriter();
         Result result = new StreamResult(writer);
         trans.transform(domSource, result);
         String content = writer.toString();
         // Indenting output can leave lines holding only whitespace when the document still has
         // whitespace text nodes, and this option drops those lines.
         if (removeBlankLines)
         {
            content = removeWhitespaceLines(content);
         }
         
         return content;
      }
      catch (TransformerException e)
      {
         e.printStackTrace(System.out);
         // Failures return an "Error:" string instead of throwing, so callers receive text in both
         // cases and must check for that prefix.
         return "Error:" + e.getMessage();
      }
   }
   
   public static void writeToFile(Document doc, File file, boolean removeBlankLines)
   {
      try
      {
        // Output is written without indentation, and transform failures are logged rather than
        // passed to the caller.
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        Result output = new StreamResult(file);
        Source input = new DOMSource(doc);
 
        transformer.transform(input, output);
      } catch (TransformerConfigurationException ex)
      {
        Logger.getLogger(XmlParser.class.getName()).log(Level.SEVERE, null, ex);
      } catch (TransformerException ex)
      {
         Logger.getLogger(XmlParser.class.getName()).log(Level.SEVERE, null, ex);
      }
 }   

   public static Document createReadDoc(InputStream is) throws IOException
   {
      try
      {
         DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
         // do not resolve external entities from untrusted input
         dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
         // Parameter entities are turned off along with general entities, and XInclude and entity
         // expansion are disabled below as well.
         dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
         dbf.setXIncludeAware(false);
         dbf.setExpandEntityReferences(false);
         DocumentBuilder db = dbf.newDocumentBuilder();
         Document doc = db.parse(is);
         // normalize merges adjacent text nodes under the root, so findElementText sees each run
         // of text as a single node.
         doc.getDocumentElement().normalize();

         return doc;
      }
      catch (ParserConfigurationException | SAXException e)
      {
          // Configuration and parse errors both surface as IOException, and only the message is
          // carried over, not the cause.
          throw new IOException("Bad XML: " + e.getMessage());
      }
   }

   private static String removeWhitespaceLines(String content)
   {
      StringWriter out = new StringWriter();
      try (Scanner scanner = new Scanner(content))
      {
         while (scanner.hasNextLine())
         {
            String line = scanner.nextLine();
            // Lines that are empty after trimming are skipped; every kept line is followed by the
            // platform separator, so the result ends with one and "\n" may become "\r\n".
            if (line.trim().length() > 0)
            {
               out.append(line);
               out.append(System.getProperty("line.separator"));
            }

         }
      }

      return out.toString();
   }

   public SeisCalendar getDate(String date)
   {
      try
      {
         // Text is read as UTC in the layout addCurrentDate writes; a failed parse falls through
         // to the no-argument SeisCalendar below.
         SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
         sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
         Date d = sdf.parse(date);
         return new SeisCalendar(d.getTime());

      }
      catch (ParseException ex)
      {
      }

      return new SeisCalendar();
   }
   
   public static void removeWhitespaceElements(Document doc)
   {
      XPath xp = XPathFactory.newInstance().newXPath();
      NodeList nl;
      try
      {
         // The expression selects every text node that is empty after normalize-space, meaning
         // whitespace-only text anywhere in the document, which is then detached from its parent.
         nl = (NodeList) xp.evaluate("//text()[normalize-space(.)='']", doc, XPathConstants.NODESET);
         for (int i=0; i < nl.getLength(); ++i) 
         {
            Node node = nl.item(i);
            node.getParentNode().removeChild(node);
         }
      }
      catch (XPathExpressionException ex)
      {
         Logger.getLogger(XmlParser.class.getName()).log(Level.SEVERE, null, ex);
      }
   }
   
   
}
