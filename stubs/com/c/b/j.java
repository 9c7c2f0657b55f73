// Stand-in for the shrunk Ion entry point (com.koushikdutta.ion.Ion): JSON and image loading through OkHttp, Gson and BitmapFactory.
package com.c.b;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.c.a.b.e;
import com.c.a.b.f;
import com.c.b.b.b_2;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.ConnectionPool;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class j implements b_2.a_2.a_3 {

    // no kept-alive connections: each request takes the proxy settings of its moment
    private static final OkHttpClient CLIENT = new OkHttpClient.Builder()
            .connectionPool(new ConnectionPool(0, 1, TimeUnit.SECONDS)).build();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private String mUrl;

    private j() {
    }

    /** Starts a request in a context. */
    public static j a(Context context) {
        return new j();
    }

    /** Starts an image request into a view. */
    public static b_2.b_3.a_2 a(ImageView imageView) {
        return new ImageRequest(imageView);
    }

    /** The URL to load. */
    public b_2.a_2.a_3 b(String url) {
        mUrl = url;
        return this;
    }

    @Override
    public e<JsonObject> a() {
        final Result<JsonObject> result = new Result<JsonObject>();
        fetch(mUrl, result, new BodyReader<JsonObject>() {
            public JsonObject read(byte[] body) {
                return JsonParser.parseString(new String(body, java.nio.charset.StandardCharsets.UTF_8)).getAsJsonObject();
            }
        });
        return result;
    }

    interface BodyReader<T> {
        T read(byte[] body) throws Exception;
    }

    static <T> void fetch(String url, final Result<T> result, final BodyReader<T> reader) {
        Request request;
        try {
            request = new Request.Builder().url(url).build();
        } catch (RuntimeException ex) {
            result.complete(ex, null);
            return;
        }
        // Every request in this stub goes straight to the network through OkHttp and nothing is
        // cached, so loading the same URL twice fetches and decodes it twice. Ion, by contrast,
        // keeps an HTTP response cache and an in-memory cache of decoded bitmaps.
        result.call = CLIENT.newCall(request);
        result.call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException ex) {
                result.complete(ex, null);
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    if (!response.isSuccessful()) {
                        throw new IOException("HTTP " + response.code());
                    }
                    result.complete(null, reader.read(response.body().bytes()));
                } catch (Exception ex) {
                    result.complete(ex, null);
                } finally {
                    response.close();
                }
            }
        });
    }

    /** A pending result; its callback runs on the main thread. */
    static class Result<T> implements e<T> {
        private final CountDownLatch done = new CountDownLatch(1);
        private f<T> callback;
        private Exception error;
        private T value;
        private boolean finished;
        private boolean cancelled;
        Call call;

        void complete(Exception ex, T v) {
            synchronized (this) {
                if (finished || cancelled) {
                    return;
                }
                error = ex;
                value = v;
                finished = true;
            }
            done.countDown();
            deliver();
        }

        private void deliver() {
            final f<T> cb;
            synchronized (this) {
                if (!finished || cancelled || callback == null) {
                    return;
                }
                cb = callback;
                callback = null;
            }
            MAIN.post(new Runnable() {
                public void run() {
                    if (!isCancelled()) {
                        cb.onCompleted(error, value);
                    }
                }
            });
        }

        @Override
        public e<T> a(f<T> cb) {
            synchronized (this) {
                callback = cb;
            }
            deliver();
            return this;
        }

        @Override
        public boolean b() {
            return cancel(true);
        }

        @Override
        public boolean cancel(boolean mayInterrupt) {
            synchronized (this) {
                if (finished || cancelled) {
                    return false;
                }
                cancelled = true;
            }
            if (call != null) {
                call.cancel();
            }
            done.countDown();
            return true;
        }

        @Override
        public synchronized boolean isCancelled() {
            return cancelled;
        }

        @Override
        public synchronized boolean isDone() {
            return finished || cancelled;
        }

        @Override
        public T get() throws InterruptedException, ExecutionException {
            done.await();
            return result();
        }

        @Override
        public T get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
            if (!done.await(timeout, unit)) {
                throw new TimeoutException();
            }
            return result();
        }

        private synchronized T result() throws ExecutionException {
            if (cancelled) {
                throw new CancellationException();
            }
            if (error != null) {
                throw new ExecutionException(error);
            }
            return value;
        }
    }

    private static class ImageRequest implements b_2.b_3.a_2 {
        private final ImageView mView;
        private int mPlaceholder;
        private int mError;

        ImageRequest(ImageView view) {
            mView = view;
        }

        @Override
        public b_2.b_3.a_2 d(int resId) {
            mPlaceholder = resId;
            return this;
        }

        @Override
        public b_2.b_3.a_2 c(int resId) {
            mError = resId;
            return this;
        }

        @Override
        public e<ImageView> b(String url) {
            if (mPlaceholder != 0) {
                mView.setImageResource(mPlaceholder);
            }
            final Result<Bitmap> bitmap = new Result<Bitmap>();
            final Result<ImageView> result = new Result<ImageView>();
            bitmap.a(new f<Bitmap>() {
                public void onCompleted(Exception ex, Bitmap b) {
                    if (ex == null) {
                        mView.setImageBitmap(b);
                    } else if (mError != 0) {
                        mView.setImageResource(mError);
                    }
                    result.complete(ex, mView);
                }
            });
            if (url == null) {
                bitmap.complete(new IllegalArgumentException("no image url"), null);
            } else {
                fetch(url, bitmap, new BodyReader<Bitmap>() {
                    public Bitmap read(byte[] body) throws IOException {
                        Bitmap b = BitmapFactory.decodeByteArray(body, 0, body.length);
                        if (b == null) {
                            throw new IOException("not an image");
                        }
                        return b;
                    }
                });
            }
            return result;
        }
    }
}
