/*
 * Stores an ordered mix of child elements and text strings taken from an XML pull parser, and
 * keeps each entry's event type in a parallel character buffer. insertTyped checks and inserts at
 * any position, and insertNode appends. readFrom walks parser events, appending text and going
 * down into child elements until an end tag or the end of the document. The typed accessors read
 * entries back by index and return null when an entry is of the other kind.
 */
package unnamed;

import java.io.IOException;
import java.util.Vector;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ElementList
{
   /**
    * Entries in insertion order; created on the first insert, so it stays null for a list that
    * never received content.
    */
   private Vector items;
   /**
    * One char per entry in items at the same index, holding that entry's parser event type, e.g.
    * TEXT (4) is stored as the char with code 4.
    */
   private StringBuffer kinds;

   public void insertTyped(int index, int type, Object obj)
   {
      if (obj == null)
      {
         throw (new NullPointerException());
      }
      
      // The containers are created here even if the checks below then reject obj.
      if (items == null)
      {
         items = new Vector();
         kinds = new StringBuffer();
      }
      
      // type 2 holds a child element, every other type holds a string
      if (type == XmlPullParser.START_TAG)
      {
         if (obj instanceof XmlElement)
         {
            ((XmlElement)obj).attach(this);
         }
         else
         {
            throw (new RuntimeException("Element obj expected)"));
         }
      }
      else if (!(obj instanceof String))
      {
         throw (new RuntimeException("String expected"));
      }
      
      // Both buffers are inserted at the same index so positions stay paired; an index above
      // size() throws.
      items.insertElementAt(obj, index);
      kinds.insert(index, (char)type);
   }
   
   public final void insertNode(int type, Object obj)
   {
      insertTyped(size(), type, obj);
   }
   
   public XmlElement createNode(String namespace, String name)
   {
      XmlElement element = new XmlElement();
      // A null namespace is stored as an empty string.
      element.namespace = (namespace == null ? "" : namespace);
      element.name = name;
      return (element);
   }
   
   public final Object getElement(int index)
   {
      // Throws for an index outside 0..size()-1, including on a list that has had no insert yet.
      return (items.elementAt(index));
   }
   
   public final int size()
   {
      if (items == null)
      {
         return (0);
      }
      else
      {
         return (items.size());
      }
   }
   
   public final XmlElement getNodeAt(int index)
   {
      Object obj;
      // String entries give null rather than an exception.
      if ((obj = getElement(index)) instanceof XmlElement)
      {
         return ((XmlElement)obj);
      }
      else 
      {
         return (null);
      }
   }
   
   public final String getStringAt(int index)
   {
      // Other types, such as child elements or entity names stored under ENTITY_REF, give null.
      char ch = kinds.charAt(index);
      // types 4, 5 and 7 hold text content
      boolean isString = (ch == XmlPullParser.TEXT ||  
                          ch == XmlPullParser.IGNORABLE_WHITESPACE ||
                          ch == XmlPullParser.CDSECT);
      return (isString ? (String)getElement(index) : null);
   }
   
   public void readFrom(XmlPullParser xpr) throws IOException, XmlPullParserException
   {
      boolean done = false;
      
      do 
      {
         int type;
         // The current event is read without advancing; only the default branch calls next(), so
         // end events are left for the caller, and a START_TAG relies on node.readFrom to move the
         // parser on before the loop reads the event again.
         switch (type = xpr.getEventType())
         {
            // events 1 and 3 end the current element
            case XmlPullParser.END_DOCUMENT:
            case XmlPullParser.END_TAG:
               done = true;
               break;
               
            // event 2 starts a child element
            case XmlPullParser.START_TAG:
            { 
               XmlElement node = createNode(xpr.getNamespace(), xpr.getName());
               insertNode(XmlPullParser.START_TAG, node);
               node.readFrom(xpr);
            }
            break;
            
            default:
               if (xpr.getText() != null)
               {
                  // Resolved entity references are stored as plain TEXT, so getStringAt returns
                  // them like other text.
                  insertNode((type == XmlPullParser.ENTITY_REF) ? XmlPullParser.TEXT : type, xpr.getText());
               }
               else if ((type == XmlPullParser.ENTITY_REF) && 
                        (xpr.getName() != null))
               {
                  // An unresolved entity keeps ENTITY_REF and stores its name; events with neither
                  // text nor name are dropped, but the parser still advances past them.
                  insertNode(XmlPullParser.ENTITY_REF, xpr.getName());
               }
               
               xpr.next();
               break;
         }
      }
      while (!done);
   }

}
