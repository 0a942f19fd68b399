// Stand-in for the xUtils library (org.xutils): x.http(). Runs each request with HttpURLConnection on a
// background executor and makes the callback's calls on the main thread: onWaiting, onStarted, onLoading...,
// onSuccess or onError, onFinished. The result type is the callback's type argument (JSONObject, File =
// download to setSaveFilePath, otherwise String).
package org.xutils.http;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.common.task.PriorityExecutor;
import org.xutils.common.util.KeyValue;
import org.xutils.ex.HttpException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;

public class HttpManager {
    private static final int TIMEOUT = 15000;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Executor defaultExecutor = new PriorityExecutor(true);

    public <T> Callback.Cancelable get(RequestParams params, Callback.CommonCallback<T> callback) {
        return request("GET", params, callback);
    }

    public <T> Callback.Cancelable post(RequestParams params, Callback.CommonCallback<T> callback) {
        return request("POST", params, callback);
    }

    private <T> Callback.Cancelable request(String method, RequestParams params, Callback.CommonCallback<T> callback) {
        Task<T> task = new Task<>(method, params, callback);
        if (callback instanceof Callback.ProgressCallback) {
            task.post(new Runnable() {
                @Override
                public void run() {
                    ((Callback.ProgressCallback<?>) task.callback).onWaiting();
                }
            });
        }
        Executor executor = params.getExecutor() != null ? params.getExecutor() : defaultExecutor;
        executor.execute(task);
        return task;
    }

    /** The callback's type argument for CommonCallback / ProgressCallback; String when none is given. */
    private static Class<?> resultType(Class<?> callbackClass) {
        Map<TypeVariable<?>, Type> typeArgs = new HashMap<>();
        for (Class<?> c = callbackClass; c != null; c = c.getSuperclass()) {
            for (Type type : c.getGenericInterfaces()) {
                if (type instanceof ParameterizedType
                        && Callback.CommonCallback.class.isAssignableFrom((Class<?>) ((ParameterizedType) type).getRawType())) {
                    Type arg = ((ParameterizedType) type).getActualTypeArguments()[0];
                    while (arg instanceof TypeVariable && typeArgs.containsKey(arg)) {
                        arg = typeArgs.get(arg);
                    }
                    if (arg instanceof Class) {
                        return (Class<?>) arg;
                    }
                }
            }
            Type superType = c.getGenericSuperclass();
            if (superType instanceof ParameterizedType) {
                TypeVariable<?>[] vars = c.getSuperclass().getTypeParameters();
                Type[] args = ((ParameterizedType) superType).getActualTypeArguments();
                for (int i = 0; i < vars.length; i++) {
                    typeArgs.put(vars[i], args[i]);
                }
            }
        }
        return String.class;
    }

    private class Task<T> implements Runnable, Callback.Cancelable {
        final String method;
        final RequestParams params;
        final Callback.CommonCallback<T> callback;
        final Class<?> resultType;
        volatile boolean cancelled;
        boolean finished;

        Task(String method, RequestParams params, Callback.CommonCallback<T> callback) {
            this.method = method;
            this.params = params;
            this.callback = callback;
            this.resultType = resultType(callback.getClass());
        }

        /** Runs r on the main thread unless the task has been cancelled by then. */
        void post(final Runnable r) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (!cancelled) {
                        r.run();
                    }
                }
            });
        }

        @Override
        public void cancel() {
            if (cancelled) {
                return;
            }
            cancelled = true;
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (!finished) {
                        finished = true;
                        callback.onCancelled(new Callback.CancelledException("cancelled by user"));
                        callback.onFinished();
                    }
                }
            });
        }

        @Override
        public void run() {
            if (cancelled) {
                return;
            }
            if (callback instanceof Callback.ProgressCallback) {
                post(new Runnable() {
                    @Override
                    public void run() {
                        ((Callback.ProgressCallback<?>) callback).onStarted();
                    }
                });
            }
            try {
                final Object result = perform();
                post(new Runnable() {
                    @Override
                    @SuppressWarnings("unchecked")
                    public void run() {
                        try {
                            callback.onSuccess((T) result);
                        } catch (Throwable ex) {
                            ex.printStackTrace();
                            callback.onError(ex, true);
                        }
                    }
                });
            } catch (final Throwable ex) {
                post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onError(ex, false);
                    }
                });
            }
            post(new Runnable() {
                @Override
                public void run() {
                    finished = true;
                    callback.onFinished();
                }
            });
        }

        private Object perform() throws Exception {
            HttpURLConnection conn = (HttpURLConnection) new URL(params.getUri()).openConnection();
            conn.setConnectTimeout(TIMEOUT);
            conn.setReadTimeout(TIMEOUT);
            conn.setRequestMethod(method);
            for (KeyValue header : params.getHeaders()) {
                conn.addRequestProperty(header.key, (String) header.value);
            }
            File tempFile = null;
            long offset = 0;
            if (resultType == File.class) {
                tempFile = new File(params.getSaveFilePath() + ".tmp");
                if (params.isAutoResume() && tempFile.length() > 0) {
                    offset = tempFile.length();
                    conn.setRequestProperty("Range", "bytes=" + offset + "-");
                }
            }
            if ("POST".equals(method)) {
                writeBody(conn);
            }
            int code = conn.getResponseCode();
            String charset = charset(conn.getContentType());
            if (code < 200 || code >= 300) {
                HttpException ex = new HttpException(code, conn.getResponseMessage());
                InputStream err = conn.getErrorStream();
                if (err != null) {
                    ex.setResult(new String(readAll(err), charset));
                }
                throw ex;
            }
            if (resultType == File.class) {
                return download(conn, tempFile, code == 206 ? offset : 0);
            }
            String body = new String(readAll(conn.getInputStream()), charset);
            if (resultType == JSONObject.class) {
                return new JSONObject(body);
            }
            return body;
        }

        private void writeBody(HttpURLConnection conn) throws IOException {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            if (params.isMultipart()) {
                String boundary = "----xUtilsBoundary" + System.nanoTime();
                conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
                for (KeyValue kv : params.getBodyParams()) {
                    body.write(("--" + boundary + "\r\n").getBytes("UTF-8"));
                    if (kv.value instanceof File) {
                        File file = (File) kv.value;
                        String type = URLConnection.guessContentTypeFromName(file.getName());
                        body.write(("Content-Disposition: form-data; name=\"" + kv.key + "\"; filename=\""
                                + file.getName() + "\"\r\nContent-Type: "
                                + (type != null ? type : "application/octet-stream") + "\r\n\r\n").getBytes("UTF-8"));
                        body.write(readAll(new FileInputStream(file)));
                    } else {
                        body.write(("Content-Disposition: form-data; name=\"" + kv.key + "\"\r\n"
                                + "Content-Type: text/plain; charset=UTF-8\r\n\r\n").getBytes("UTF-8"));
                        body.write(String.valueOf(kv.value).getBytes("UTF-8"));
                    }
                    body.write("\r\n".getBytes("UTF-8"));
                }
                body.write(("--" + boundary + "--\r\n").getBytes("UTF-8"));
            } else {
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
                StringBuilder form = new StringBuilder();
                for (KeyValue kv : params.getBodyParams()) {
                    if (form.length() > 0) {
                        form.append('&');
                    }
                    form.append(URLEncoder.encode(kv.key, "UTF-8")).append('=')
                            .append(URLEncoder.encode(String.valueOf(kv.value), "UTF-8"));
                }
                body.write(form.toString().getBytes("UTF-8"));
            }
            conn.setDoOutput(true);
            conn.setFixedLengthStreamingMode(body.size());
            OutputStream out = conn.getOutputStream();
            body.writeTo(out);
            out.close();
        }

        /** Writes the answer to the temp file (appending after offset when resuming), then moves it in place. */
        private File download(HttpURLConnection conn, File tempFile, long offset) throws IOException {
            long length = conn.getContentLengthLong();
            final long total = length < 0 ? -1 : offset + length;
            File dir = tempFile.getParentFile();
            if (dir != null) {
                dir.mkdirs();
            }
            InputStream in = conn.getInputStream();
            OutputStream out = new FileOutputStream(tempFile, offset > 0);
            long current = offset;
            long lastReport = 0;
            try {
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) != -1) {
                    if (cancelled) {
                        throw new Callback.CancelledException("cancelled by user");
                    }
                    out.write(buf, 0, n);
                    current += n;
                    long now = System.currentTimeMillis();
                    if (now - lastReport >= 100) {
                        lastReport = now;
                        reportLoading(total, current);
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            reportLoading(total, current);

            File target = new File(params.getSaveFilePath());
            if (params.isAutoRename()) {
                String name = dispositionFileName(conn.getHeaderField("Content-Disposition"));
                if (name != null) {
                    target = new File(target.getParentFile(), name);
                }
            }
            if (target.exists()) {
                target.delete();
            }
            if (!tempFile.renameTo(target)) {
                throw new IOException("rename failed: " + tempFile + " -> " + target);
            }
            return target;
        }

        private void reportLoading(final long total, final long current) {
            if (callback instanceof Callback.ProgressCallback) {
                post(new Runnable() {
                    @Override
                    public void run() {
                        ((Callback.ProgressCallback<?>) callback).onLoading(total, current, true);
                    }
                });
            }
        }
    }

    private static String dispositionFileName(String disposition) {
        if (disposition == null) {
            return null;
        }
        int i = disposition.indexOf("filename=");
        if (i < 0) {
            return null;
        }
        String name = disposition.substring(i + "filename=".length());
        int end = name.indexOf(';');
        if (end >= 0) {
            name = name.substring(0, end);
        }
        name = name.trim().replace("\"", "");
        name = name.substring(name.lastIndexOf('/') + 1);
        return name.isEmpty() ? null : name;
    }

    private static String charset(String contentType) {
        if (contentType != null) {
            int i = contentType.toLowerCase().indexOf("charset=");
            if (i >= 0) {
                return contentType.substring(i + "charset=".length()).split(";")[0].trim().replace("\"", "");
            }
        }
        return "UTF-8";
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try (InputStream stream = in) {
            return stream.readAllBytes();
        }
    }
}
