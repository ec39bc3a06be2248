/*
 * Keeps an in-process registry mapping action strings to lists of NotifyReceiver, and delivers an
 * Intent synchronously to each receiver of one action. The map is created on the first
 * registration, unregistering removes a receiver from every action, and a receiver that throws
 * does not stop delivery to the rest.
 */
package solmevia.comandaeletronica.uibl;

import android.content.Intent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class NotifyActions {

    private HashMap<String, List<NotifyReceiver>> _actions;

    public void registerReceiver(NotifyReceiver receiver, String action)
    {
        if(_actions == null)
        {
            _actions = new HashMap<String, List<NotifyReceiver>>();
        }

        if (!_actions.containsKey(action))
        {
            _actions.put(action, new ArrayList<NotifyReceiver>());
        }

        // Duplicates are skipped, so registering the same receiver twice for one action still
        // delivers once.
        if(!_actions.get(action).contains(receiver)){
            _actions.get(action).add(receiver);
        }
    }

    public void unregisterReceiver(NotifyReceiver receiver)
    {
        if(_actions != null)
        {
            List<NotifyReceiver> lst;
            Iterator<String> it = _actions.keySet().iterator();
            String act;
            while(it.hasNext())
            {
                act = it.next();
                lst = _actions.get(act);
                // Emptied lists stay under their key; sendBroadcast then simply walks nothing.
                lst.remove(receiver);
            }
        }
    }

    public void sendBroadcast(String action, Intent intent)
    {
        if(_actions == null) {
            return;
        }

        if(_actions.containsKey(action))
        {
            List<NotifyReceiver> lst = _actions.get(action);

            // A copy is walked, so a receiver may unregister itself while being called.
            for(NotifyReceiver nr:new ArrayList<NotifyReceiver>(lst))
            {
                try{
                    nr.onReceive(intent);
                }catch(Exception e){
                    // The exception is printed and swallowed so later receivers still get the
                    // intent.
                    e.printStackTrace();
                }
            }
        }
    }
}
