// Stand-in for Flutter's MessageCodec: a type only; creation arguments pass as objects.
package io.flutter.plugin.common;

/**
 * Lacks Flutter's encodeMessage and decodeMessage methods.
 */
public interface MessageCodec<T> {
}
