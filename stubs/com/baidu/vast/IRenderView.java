// Stand-in for the media SDK's IRenderView (a renderer's surface).
package com.baidu.vast;

public interface IRenderView {
}
