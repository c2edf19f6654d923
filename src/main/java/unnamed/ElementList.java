package unnamed;

import java.io.IOException;
import java.util.Vector;

/**
 * Keeps two parallel sequences: each entry in items has its type code stored as a char at the same
 * index in kinds.
 */
public class ElementList
{
   private Vector items;
   private StringBuffer kinds;

   public void insertTyped(int index, int type, Object obj)
   {
      if (obj == null)
      {
         throw (new NullPointerException());
      }
      
      // Both stores are created on the first insert; size() reports 0 until then.
      if (items == null)
      {
         items = new Vector();
         kinds = new StringBuffer();
      }
      
      // type 2 holds a child element, every other type holds a string
      if (type == 2)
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
      
      items.insertElementAt(obj, index);
      // The type is stored in one char, so only its low 16 bits are kept.
      kinds.insert(index, (char)type);
   }
   
   public final void insertNode(int type, Object obj)
   {
      insertTyped(size(), type, obj);
   }
   
   public XmlElement createNode(String name, String value)
   {
      XmlElement element = new XmlElement();
      element.name = (name == null ? "" : name);
      element.value = value;
      return (element);
   }
   
   public final Object getElement(int index)
   {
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
      char ch = kinds.charAt(index);
      // types 4, 5 and 7 hold text content
      boolean isString = (ch == 4 ||  
                          ch == 7 ||
                          ch == 5);
      // Entries of other types give null, including type 6 entries, which do hold a String.
      return (isString ? (String)getElement(index) : null);
   }
   
   /**
    * Stops at event 1 or 3 without advancing past it. A child start is read by the child's own
    * readFrom.
    */
   public void readFrom(XmlPullReader xpr) throws IOException, XmlParseException
   {
      boolean done = false;
      
      do 
      {
         int type;
         switch (type = xpr.nextEvent())
         {
            // events 1 and 3 end the current element
            case 1:
            case 3:
               done = true;
               break;
               
            // event 2 starts a child element
            case 2:
            { 
               XmlElement node = createNode(xpr.getName(), xpr.getText());
               insertNode(2, node);
               node.readFrom(xpr);
            }
            break;
            
            default:
               if (xpr.getValue() != null)
               {
                  // Event 6 with a value is stored as type 4, so getStringAt returns it.
                  insertNode((type == 6) ? 4 : type, xpr.getValue());
               }
               else if ((type == 6) && 
                        (xpr.getText() != null))
               {
                  insertNode(6, xpr.getText());
               }
               
               // Advances only past events handled in this branch.
               xpr.next();
               break;
         }
      }
      while (!done);
   }

}
