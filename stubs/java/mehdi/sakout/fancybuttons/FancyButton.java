// Stand-in for the FancyButton library view: a Button whose colour, border and radius setters
// draw one rounded GradientDrawable.
package mehdi.sakout.fancybuttons;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * This extends Button, whereas the library's FancyButton is a LinearLayout that holds its text and
 * icon views.
 */
public class FancyButton extends Button {
    private GradientDrawable shape;
    private int borderColor;
    private int borderWidth;

    public FancyButton(Context context) {
        super(context);
    }

    public FancyButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private GradientDrawable shape() {
        if (shape == null) {
            shape = new GradientDrawable();
            setBackground(shape);
        }
        return shape;
    }

    @Override
    public void setBackgroundColor(int color) {
        shape().setColor(color);
    }

    public void setBorderColor(int color) {
        borderColor = color;
        shape().setStroke(borderWidth, borderColor);
    }

    public void setBorderWidth(int width) {
        borderWidth = width;
        shape().setStroke(borderWidth, borderColor);
    }

    public void setRadius(int radius) {
        shape().setCornerRadius(radius);
    }
}
