/*
 * Turns taps on this LinearLayout into calls on an optional PanelListener. Every touch-down
 * installs a fresh PanelClickListener, and the base class's own touch handling then delivers the
 * click to it.
 */
package com.talsatec.mtll.activity.view.spinner;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

// Referenced classes of package com.talsatec.mtll.activity.view.spinner:
//            PanelClickListener

public class LinearLayoutPanel extends LinearLayout
{

    PanelListener listener;

    public LinearLayoutPanel(Context context)
    {
        super(context);
    }

    public LinearLayoutPanel(Context context, AttributeSet attrset)
    {
        super(context, attrset);
    }

    public final void setListener(PanelListener panellistener)
    {
        listener = panellistener;
    }

    public boolean onTouchEvent(MotionEvent motionevent)
    {
        float f = motionevent.getX();
        float f1 = motionevent.getY();
        switch(motionevent.getAction())
        {
        default:
            break;

        // Case 0 is ACTION_DOWN. The listener is replaced on each press, and handing the event to
        // super afterwards is what lets LinearLayout recognise the click.
        case 0: // '\0'
            setOnClickListener(new PanelClickListener(this));
            break;
        }
        return super.onTouchEvent(motionevent);
    }
    /** Told when the panel is tapped. */
    public interface PanelListener
    {
        void onPanelClick();
    }

    static class PanelClickListener implements OnClickListener
    {
        private final LinearLayoutPanel panel;

        PanelClickListener(LinearLayoutPanel panel)
        {
            this.panel = panel;
        }

        public void onClick(View v)
        {
            // A tap before setListener, or after it was given null, does nothing.
            if (panel.listener != null)
                panel.listener.onPanelClick();
        }
    }
}
