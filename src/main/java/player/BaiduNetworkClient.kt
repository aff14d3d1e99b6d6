/*
 * Gives the SDK a blocking GET built on HttpURLConnection, which runs on whatever thread calls it.
 */
package player

import com.baidu.netdisk.ApaasBase
import java.net.HttpURLConnection
import java.net.URL

/**
 * The SDK's network client: an HTTP GET with the given headers. Error statuses come back with
 * their body like any other.
 */
class BaiduNetworkClient : ApaasBase.NetworkClient {
  override fun get(url: String, headers: Map<String, String>): ApaasBase.Response {
    val connection = URL(url).openConnection() as HttpURLConnection
    try {
      headers.forEach { (name, value) -> connection.setRequestProperty(name, value) }
      val status = connection.responseCode
      // At 400 or above, the body comes from errorStream, which may be null and then yields an
      // empty body. A 401 therefore reaches the SDK as a status with its text, not as an
      // IOException.
      val stream = if (status >= 400) connection.errorStream else connection.inputStream
      return ApaasBase.Response(status, stream?.bufferedReader()?.use { it.readText() }.orEmpty())
    } finally {
      connection.disconnect()
    }
  }
}
