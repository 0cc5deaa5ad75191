/*
 * Handles only the red_consult_message action: it sets the application-wide consult flag and swaps
 * MainActivity's static first icon to the red consult image, so MainActivity must already have
 * assigned iv_01.
 */
package com.norterix.net.microsearchdoctor.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.norterix.net.microsearchdoctor.R;
import com.norterix.net.microsearchdoctor.home.MainActivity;
import com.norterix.net.microsearchdoctor.util.MyApplication;

public class RedMessageReceiver  extends BroadcastReceiver {  
    
    @Override  
    public void onReceive(Context context, Intent intent) {  
      if ("red_consult_message".equals(intent.getAction())){
    	  MyApplication.red_Msg_consult_vsun = true;
      		
      		MainActivity.iv_01.setImageResource(R.drawable.red_consult);
      		
      	
      }
    }
    
}
