// Stand-in for the media SDK's TextureRenderView (a renderer's surface): a plain view.
package com.baidu.vast;

import android.content.Context;
import android.view.View;

public class TextureRenderView extends View implements IRenderView {
    public TextureRenderView(Context context) {
        super(context);
    }
}
