package ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Window;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatDialog;

/**
 * A dialog without a title bar whose content is the subclass's layout; configureWindow and then
 * initViews run once the layout is set, so subclasses find and bind their views there.
 */
public abstract class BaseDialog extends AppCompatDialog {

    public BaseDialog(@NonNull Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(getLayoutId());
        configureWindow();
        initViews();
    }

    /**
     * Lets the layout's own background show; subclasses that place the window elsewhere override
     * this.
     */
    public void configureWindow() {
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    @LayoutRes
    public abstract int getLayoutId();

    public abstract void initViews();
}
