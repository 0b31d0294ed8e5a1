package com.tencent.blade;

import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

/**
 * EditText that hides the keyboard on Enter or Back through the UE3JavaApp given to SetUE3JavaApp.
 */
class EditTextEx extends EditText
{
	private UE3JavaApp m_pUE3JavaApp = null;
	
	public EditTextEx( Context context )
	{
		super(context);		
	}
	
	public void SetUE3JavaApp( UE3JavaApp pUE3JavaApp )
	{
		m_pUE3JavaApp = pUE3JavaApp;
		
		setOnKeyListener(new OnKeyListener() 
		{
	    public boolean onKey(View v, int keyCode, KeyEvent event) 
            {
    		    boolean ret = false;
       	    	// If the event is a key-down event on the "enter" button
    		    if ((event.getAction() == KeyEvent.ACTION_DOWN)) {
    		    	Logger.LogOut("KeyboardText keyCode:" + keyCode + " event:" + event);

    		        // Perform action on key press
    		    	if (keyCode==KeyEvent.KEYCODE_ENTER)
    		    	{
    		    		m_pUE3JavaApp.HideKeyBoard(false);
    		    		ret = true;
    		    	}

    		     }
    		    
              return ret;
             }
        	});
	}
	
    @Override 
    public boolean onKeyPreIme(int keyCode, KeyEvent event) 
    {
    	Logger.LogOut("onKeyPreIme "+keyCode+":"+event);
    	
    	// Back is caught here, before the input method consumes it, and fires on key-up. The event
    	// then goes on to the input method.
    	if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction()==KeyEvent.ACTION_UP)
    	{
    		if (m_pUE3JavaApp!=null)
    		{
    			m_pUE3JavaApp.HideKeyBoard(true);
    		}
    	}
    	    
    	return super.onKeyPreIme(keyCode, event); 
    }
}
