package com.cn21.ued.apm.setup;

import android.content.Context;

import com.cn21.ued.apm.config.AppState;
import com.cn21.ued.apm.protocol.message.exception.ExceptionProto;
import com.cn21.ued.apm.util.AgentController;
import com.cn21.ued.apm.util.CommonUtils;
import com.cn21.ued.apm.util.LogUtil;
import com.cn21.ued.apm.util.exceptiondb.ExceptionDao;

/**
 * The agent's one-time setup at start: the app and device descriptions and the handler of
 * uncaught exceptions, which hands each one on to the handler that was there before.
 */
public class StartupInitializer implements Thread.UncaughtExceptionHandler {

    private final Context context;
    private final Thread.UncaughtExceptionHandler previousHandler;

    /**
     * @param previousHandler the handler to hand exceptions on to; null takes the one installed now
     */
    public StartupInitializer(Context context, Thread.UncaughtExceptionHandler previousHandler) {
        this.context = context;
        // The fallback handler is captured here, not in initialize(). If none is installed,
        // previousHandler stays null and exceptions are only stored.
        this.previousHandler = previousHandler != null ? previousHandler : Thread.getDefaultUncaughtExceptionHandler();
    }

    public void initialize() {
        AgentController.initAppCallbacks(context);
        // From here on, this handler catches exceptions on every thread that has no handler of its
        // own.
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    /**
     * The exception is stored in uedapmexception.db; the data thread sends it at the next start.
     */
    @Override
    public void uncaughtException(Thread thread, Throwable e) {
        try {
            // Server-adjusted time, so crash times line up with the server's clock.
            ExceptionProto.Builder record = ExceptionProto.newBuilder()
                .setTimestamp(CommonUtils.currentServerTimeMillis())
                .setErrClass(e.getClass().getName())
                .setStackTrace(CommonUtils.stackTraceToString(e));
            // Optional fields are set only when present, because protobuf builder setters throw on
            // null.
            if (e.getMessage() != null) record.setErrMsg(e.getMessage());
            if (!CommonUtils.isEmptyString(AppState.sessionId)) record.setSessionId(AppState.sessionId);
            if (!CommonUtils.isEmptyString(AppState.deviceId)) record.setDeviceId(AppState.deviceId);
            if (!CommonUtils.isEmptyString(AppState.networkType)) record.setNetworkType(AppState.networkType);
            // A failure to store is only logged, and the exception is still handed on below.
            ExceptionDao.insertRecord(context, record.build());
        } catch (Throwable t) {
            LogUtil.Logger.error("uxSDK", CommonUtils.stackTraceToString(t));
        }
        // The record is stored before handing on, because the previous handler may end the
        // process.
        if (previousHandler != null) {
            previousHandler.uncaughtException(thread, e);
        }
    }
}
