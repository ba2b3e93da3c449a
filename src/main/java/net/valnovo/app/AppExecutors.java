package net.valnovo.app;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AppExecutors {
    // ثلاثة مسارات متوازية لمعالجة مهام الشبكة في الخلفية
    private static final ExecutorService networkExecutor = Executors.newFixedThreadPool(3);

    public static ExecutorService getNetworkExecutor() {
        return networkExecutor;
    }
}
