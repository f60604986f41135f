/*
 * Shows a JOptionPane message dialog on the Swing event-dispatch thread and blocks the caller
 * until the dialog is closed. The constructor stores its arguments in fields, then runs the
 * displayer directly when already on that thread, or through invokeAndWait otherwise. Any
 * exception along the way is rethrown as an Error that carries the message text.
 */
package icecube.display;

import java.awt.EventQueue;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

/**
  * Utility class for popping a message dialog.  Use this to safely
  * enqueue an event that will pop the dialog on Swing's event-dispatch-thread
  * (so that parent frames will work correctly).
*/  
  public class ShowMessageDialog
  {
    private Object message;
    private JFrame frame;
    private String dialogTitle;
    private int    messageType;
    
    public static final int ERROR_MESSAGE = JOptionPane.ERROR_MESSAGE;
    public static final int WARNING_MESSAGE = JOptionPane.WARNING_MESSAGE;
    public static final int INFORMATION_MESSAGE = JOptionPane.INFORMATION_MESSAGE;
    public static final int QUESTION_MESSAGE = JOptionPane.QUESTION_MESSAGE;
    public static final int PLAIN_MESSAGE = JOptionPane.PLAIN_MESSAGE;
    

    public ShowMessageDialog(Object message)
    {
      // Defaults: no parent frame, the title "Message" and a plain dialog.
      this(null, message, "Message", JOptionPane.PLAIN_MESSAGE);
    }
    
    public ShowMessageDialog(JFrame frame, Object message)
    {
      this(frame, message, "Message", JOptionPane.PLAIN_MESSAGE);
    }
    
    public ShowMessageDialog(JFrame frame, Object message, String dialogTitle, int messageType)
    {
      this.frame = frame;
      this.message = message;
      this.dialogTitle = dialogTitle;
      this.messageType = messageType;
      
      try
      {
        // invokeAndWait throws when called from the dispatch thread itself, hence the direct run
        // in that case.
        if (EventQueue.isDispatchThread())
            displayer.run();
        else
            EventQueue.invokeAndWait(displayer); 
      }
      catch (Exception e)
      {
        throw new Error("JOptionPane.showMessageDialog failed."
                        +"\nOriginal message was:\n"
                        +message
                        +"\nException was\n"+e.getClass()
                        +"\n"+e.getMessage());
      }     
    }
    
    
    /**
     * Field initializers run before the constructor body, so this is set before the constructor
     * uses it; it reads the fields the constructor has just assigned.
     */
    private Runnable displayer = new Runnable() {
        public void run()
        {
          JOptionPane.showMessageDialog(frame, message, dialogTitle, messageType);
        }
      };
  }
