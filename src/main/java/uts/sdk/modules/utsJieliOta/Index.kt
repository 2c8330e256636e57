/*
 * Bridges the JavaScript-facing functions to one shared OTAModule held in top-level state. initOTA
 * stores the JS callback and session ID, then hands the module persistentNativeCallback. Each
 * asynchronous event therefore arrives as a JSON string, is parsed, tagged with the session ID and
 * forwarded to whichever callback was registered last. createEncryptKey, queryMandatoryUpdate and
 * deInit instead take per-call callbacks that parse their own replies. The *ByJs wrappers turn UTS
 * objects into native options, and deInit drops the module and clears the callback and session so
 * that initOTA must run again.
 */
package uts.sdk.modules.utsJieliOta

import io.dcloud.uts.JSON
import io.dcloud.uts.Map
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts._uO
import io.dcloud.uts.compareTo
import io.dcloud.uts.console
import io.dcloud.uts.toString

// ============================================================================
// 杰里 OTA 模块 Android 实现
// ============================================================================

// 调试日志开关
val OTA_ANDROID_LOG = false

// OTA 管理器实例（单例模式）
var otaManager: OTAModule? = null

// JS 回调引用
var jsCallbackRef: ((Any) -> Unit)? = null

/// 当前绑定的会话 ID，大于 0 时附带在回调结果中。
var activeSessionId: Number = 0

/**
 * 底层回调，需要在此层完成一次 JSON 解析再向上透传。
 */
val persistentNativeCallback: (String) -> Unit = { jsonString: String ->
  jsCallbackRef?.let { callback ->
    try {
      // 底层杰里回调仍以 JSON 字符串输出，此处统一解析确保 JS 侧拿到对象。
      val parsed = JSON.parse(jsonString) as UTSJSONObject
      /// 每次向 JS 透传时附带 sessionId，便于多页面并发使用。
      if (activeSessionId > 0) {
        // A session ID of 0, the default when none was given, leaves the field out, so callers
        // that never pass sessionId see results unchanged.
        parsed.set("sessionId", activeSessionId)
      }
      callback.invoke(parsed)
    } catch (e: Throwable) {
      // A reply that is not a JSON object is only logged, and the JS side receives nothing for
      // that event.
      otaLogError("解析回调失败", e, jsonString)
    }
  }
}

/**
 * OTA 日志输出
 */
fun otaLog(vararg spreadArgs: Any?) {
  // With the switch set to false, only otaLogError produces output.
  if (OTA_ANDROID_LOG) {
    console.log("JieliOTA Android", *spreadArgs)
  }
}

/**
 * OTA 日志输出（错误级别）
 */
fun otaLogError(vararg spreadArgs: Any?) {
  console.error("JieliOTA Android", *spreadArgs)
}

/**
 * 初始化 OTA 模块
 */
fun initOTA(options: InitOptions, callback: (result: Any) -> Unit) {
  otaLog("initOTA", options.deviceAddress, "session", if (options.sessionId != null) options.sessionId!!.toString(10) else "0");

  try {
    // 检查并创建管理器实例
    if (otaManager == null) {
      otaManager = OTAModule();
    }

    // 保存回调引用，供原生层在事件发生时回传
    jsCallbackRef = callback;

    // Every init overwrites the shared callback and session, so events from an earlier caller are
    // delivered to the newest one.
    activeSessionId = if (options.sessionId != null) options.sessionId!! else 0;

    val uniActivity = UTSAndroid.getUniActivity();

    if (uniActivity === null) {
      val errorMsg = "无法获取Activity上下文";
      otaLogError("无法获取 Activity 上下文");
      callback(_uO("status" to "onError", "msg" to errorMsg));
      return;
    }

    val initOpts = Map<String, Any?>();
    initOpts.set("context", uniActivity);
    initOpts.set("deviceAddress", options.deviceAddress);

    if (options.sessionId != null) {
      initOpts.set("sessionId", options.sessionId);
    }

    // The persistent callback reads jsCallbackRef and activeSessionId when each event fires, not
    // when init runs.
    otaManager!!.init(initOpts, persistentNativeCallback);
  } catch (e: Throwable) {
    otaLogError("初始化异常", e);
    callback(_uO("status" to "onError", "msg" to "初始化失败: " + e.toString()));
  }
}

/**
 * 创建加密密钥
 */
fun createEncryptKey(callback: (result: Any) -> Unit) {
  try {
    if (otaManager == null) {
      // Unlike startOTA and queryMandatoryUpdate, key creation does not need initOTA first,
      // because it creates the module itself if needed.
      otaManager = OTAModule();
    }

    otaLog("createEncryptKey");

    val parseJson: ((String) -> Unit) = { jsonString: String ->
      try {
        val result = JSON.parse(jsonString) as UTSJSONObject;
        callback(result);
      } catch (e: Throwable) {
        otaLogError("解析 createEncryptKey 失败", e);
        // Errors here use a code field with the string "-1", while init and start errors use a
        // status of "onError".
        callback(_uO("code" to "-1", "msg" to "解析返回值失败"));
      }
    };

    otaManager!!.createEncryptKey(parseJson);
  } catch (e: Throwable) {
    otaLogError("createEncryptKey 异常", e);
    callback(_uO("code" to "-1", "msg" to "createEncryptKey 异常: " + e.toString()));
  }
}

/**
 * 开始 OTA 升级
 */
fun startOTA(options: StartOTAOptions) {
  otaLog("startOTA", "pathLen:", if (options.filePath != null) options.filePath!!.length.toString(10) else "0", "key:", if (options.keyStr != null && options.keyStr!!.length > 0) "ok" else "no");
  try {
    if (otaManager == null) {
      // With no module, the error can only be reported through the callback from a previous
      // initOTA; if none was stored, the call returns silently.
      if (jsCallbackRef != null) {
        jsCallbackRef?.invoke(_uO("status" to "onError", "msg" to "OTA管理器未初始化"));
      }

      return;
    }

    val startOptions = Map<String, Any?>();

    startOptions.set("filePath", options.filePath);

    // An empty key string is treated the same as no key, so the keyStr entry is omitted.
    if (options.keyStr != null && options.keyStr!!.length > 0) {
      startOptions.set("keyStr", options.keyStr);
    }

    otaManager!!.startOTA(startOptions);
  } catch (e: Throwable) {
    otaLogError("startOTA 异常", e);
    if (jsCallbackRef != null) {
      jsCallbackRef?.invoke(_uO("status" to "onError", "msg" to "开始OTA异常: " + e.toString()));
    }
  }
}

/**
 * 查询强制升级
 */
fun queryMandatoryUpdate(callback: (result: Any) -> Unit) {
  otaLog("queryMandatoryUpdate");

  try {
    if (otaManager == null) {
      callback(_uO("status" to "onError", "msg" to "OTA管理器未初始化"));
      return;
    }

    val parseJson: ((String) -> Unit) = { jsonString: String ->
      try {
        val result = JSON.parse(jsonString) as UTSJSONObject;
        callback(result);
      } catch (e: Throwable) {
        // If the reply fails to parse, the callback is never invoked.
        otaLogError("解析 queryMandatoryUpdate 失败", e);
      }
    };

    otaManager!!.queryMandatoryUpdate(parseJson);
  } catch (e: Throwable) {
    otaLogError("queryMandatoryUpdate 异常", e);
    callback(_uO("status" to "onError", "msg" to "查询强制升级异常: " + e.toString()));
  }
}

/**
 * 重新连接 OTA
 */
fun reconnectOTA(macAddress: String) {
  otaLog("reconnectOTA", macAddress);
  try {
    if (otaManager != null) {
      otaManager!!.reconnectOTA(macAddress);
      return;
    } else {
      if (jsCallbackRef != null) {
        jsCallbackRef?.invoke(_uO("status" to "onError", "msg" to "OTA管理器未初始化"));
      }
    }
  } catch (e: Throwable) {
    otaLogError("reconnectOTA 异常", e);

    if (jsCallbackRef != null) {
      jsCallbackRef?.invoke(_uO("status" to "onError", "msg" to "reconnectOTA 异常: " + e.toString()));
    }
  }
}

/**
 * 取消 OTA
 */
fun cancelOTA() {
  otaLog("cancelOTA");

  try {
    // With no module, cancel does nothing and reports nothing.
    if (otaManager != null) {
      otaManager!!.cancelOTA();
    }
  } catch (e: Throwable) {
    otaLogError("cancelOTA 异常", e);
  }
}

/**
 * 释放资源
 */
fun deInit(callback: ((result: Any) -> Unit)?) {
  otaLog("deInit");

  try {
    if (otaManager != null) {
      val parseJson: ((String) -> Unit) = { jsonString: String ->
        if (callback !== null) {
          try {
            val result = JSON.parse(jsonString) as UTSJSONObject;
            callback(result);
          } catch (e: Throwable) {
            otaLogError("解析 deInit 失败", e);
          }
        }
      };

      otaManager!!.deInit(parseJson);
      // The module is dropped right after deInit is requested, but parseJson still holds the
      // callback, so a reply arriving later is still delivered.
      otaManager = null;
    } else {
      if (callback !== null) {
        // Calling deInit twice is not an error: the second call reports code "1" and leaves state
        // as it is.
        callback(_uO("code" to "1", "msg" to "OTA管理器已释放"));
      }

      return;
    }

    // This runs only when a module existed, so session and callback are reset after the module's
    // own deInit call returns.
    activeSessionId = 0;
    jsCallbackRef = null;
  } catch (e: Throwable) {
    otaLogError("deInit 异常", e);
    if (callback !== null) {
      callback(_uO("code" to "-1", "msg" to "释放资源异常: " + e.toString()));
    }
  }
}

/**
 * UTS 接口导出 - initOTA
 */
fun initOTAByJs(options: InitOptionsJSONObject, callback: UTSCallback) {
  val nativeOptions = InitOptions(
    deviceAddress = options.deviceAddress,
    sessionId = options.sessionId,
    deviceName = options.deviceName
  );

  // 复用 UTSCallback 上缓存的函数对象，没有时创建并缓存
  initOTA(nativeOptions, (if (callback.fnJS != null) callback.fnJS else {
    // The wrapper is created once per UTSCallback and stored in fnJS, so repeated calls pass the
    // same function object.
    callback.fnJS = fun(result: Any) {
      callback.invoke(result);
    };
    callback.fnJS;
  }) as (result: Any) -> Unit);
}

/**
 * UTS 接口导出 - createEncryptKey
 */
fun createEncryptKeyByJs(callback: UTSCallback) {
  createEncryptKey((if (callback.fnJS != null) callback.fnJS else {
    callback.fnJS = fun(result: Any) {
      callback.invoke(result);
    };
    callback.fnJS;
  }) as (result: Any) -> Unit);
}

/**
 * UTS 接口导出 - startOTA
 */
fun startOTAByJs(options: StartOTAOptionsJSONObject) {
  val nativeOptions = StartOTAOptions(
    filePath = options.filePath,
    keyStr = options.keyStr
  );

  startOTA(nativeOptions);
}

/**
 * UTS 接口导出 - queryMandatoryUpdate
 */
fun queryMandatoryUpdateByJs(callback: UTSCallback) {
  queryMandatoryUpdate((if (callback.fnJS != null) callback.fnJS else {
    callback.fnJS = fun(result: Any) {
      callback.invoke(result);
    };
    callback.fnJS;
  }) as (result: Any) -> Unit);
}

/**
 * UTS 接口导出 - reconnectOTA
 */
fun reconnectOTAByJs(macAddress: String) {
  reconnectOTA(macAddress);
}

/**
 * UTS 接口导出 - cancelOTA
 */
fun cancelOTAByJs() {
  cancelOTA();
}

/**
 * UTS 接口导出 - deInit
 */
fun deInitByJs(callback: UTSCallback?) {
  // A null UTSCallback passes null through, and deInit then releases without reporting.
  var nativeCallback: ((result: Any) -> Unit)? = null;

  if (callback !== null) {
    nativeCallback = (if (callback.fnJS != null) callback.fnJS else {
      callback.fnJS = fun(result: Any) {
        callback.invoke(result);
      };
      callback.fnJS;
    }) as (result: Any) -> Unit;
  }

  deInit(nativeCallback);
}
