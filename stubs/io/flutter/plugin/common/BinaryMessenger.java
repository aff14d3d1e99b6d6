// Stand-in for Flutter's BinaryMessenger: keeps each channel's handler by name, so the host can reach it.
package io.flutter.plugin.common;

import java.util.HashMap;
import java.util.Map;

public class BinaryMessenger {
    /**
     * Unlike Flutter's BinaryMessenger interface, which passes encoded bytes, this keeps the raw
     * handler objects.
     */
    public final Map<String, Object> handlers = new HashMap<>();
}
