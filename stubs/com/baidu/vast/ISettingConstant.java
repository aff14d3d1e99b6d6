// Stand-in for the media SDK's setting constants.
package com.baidu.vast;

public interface ISettingConstant {
    interface DecodeMode {
        int DECODE_MHW_AUTO = 2;
    }

    interface LogLevel {
        int LT_TRACE = 0;
    }

    interface VastViewSizeMode {
        int ASPECT_FIT_PARENT = 1;
    }
}
