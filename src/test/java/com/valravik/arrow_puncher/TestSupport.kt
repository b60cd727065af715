package com.valravik.arrow_puncher

import android.os.Looper
import com.google.gson.Gson
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.mockwebserver.SocketPolicy
import org.robolectric.Shadows.shadowOf

/**
 * Scripts the time-clock server's answers for one test (queued per path, e.g. "/api/punch/punch")
 * and keeps what the app sent. The app is pointed at it through the timeclock.origin setting.
 */
class ScriptedServer : Dispatcher() {
  private val server = MockWebServer()
  private val answers = ConcurrentHashMap<String, ConcurrentLinkedQueue<String>>()
  private val sent = LinkedBlockingQueue<Pair<String, Map<*, *>>>()

  init {
    server.dispatcher = this
    server.start()
    System.setProperty("timeclock.origin", server.url("/").toString().trimEnd('/'))
  }

  /** Queues an answer for path; "drop" closes the connection instead, as a failed request, from then on. */
  fun answer(path: String, json: String) = answers.getOrPut(path) { ConcurrentLinkedQueue() }.add(json)

  /** The next request the app sent, as path and JSON body. */
  fun next(): Pair<String, Map<*, *>> = checkNotNull(sent.poll(10, TimeUnit.SECONDS)) { "no request sent" }

  fun nothingSent() = sent.poll(300, TimeUnit.MILLISECONDS) == null

  fun close() = server.shutdown()

  override fun dispatch(request: RecordedRequest): MockResponse {
    val path = request.path ?: ""
    if (!path.startsWith("/api/") && !path.startsWith("/winlogin/")) return MockResponse().setResponseCode(404)
    sent.add(path to Gson().fromJson(request.body.readUtf8(), Map::class.java))
    // A drop stays queued, since okhttp retries a request whose connection was closed.
    val json = answers[path]?.run { if (peek() == "drop") peek() else poll() } ?: return MockResponse().setResponseCode(404)
    if (json == "drop") return MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AT_START)
    return MockResponse().setBody(json)
  }
}

/** Runs the main looper until condition holds, while the app's requests finish on their threads. */
fun waitUntil(condition: () -> Boolean) {
  val deadline = System.currentTimeMillis() + 10_000
  while (true) {
    shadowOf(Looper.getMainLooper()).idle()
    if (condition()) return
    check(System.currentTimeMillis() < deadline) { "condition not met within 10 s" }
    Thread.sleep(10)
  }
}
