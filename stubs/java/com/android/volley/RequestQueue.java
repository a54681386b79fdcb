package com.android.volley;

import android.os.Handler;
import android.os.Looper;

import com.android.volley.error.VolleyError;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Stand-in for the Volley fork's com.android.volley.RequestQueue (the fork is served by no
 * registry). add() runs the request's HTTP exchange on a background thread (one executor shared by
 * all queues) and posts the listener callback to the main looper. getCache() exists because every
 * caller clears it; there is no cache.
 */
public class RequestQueue {

    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "volley-standin");
            thread.setDaemon(true);
            return thread;
        }
    });

    private final Cache cache = new Cache();

    public <T> Request<T> add(final Request<T> request) {
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                Runnable delivery;
                try {
                    final T response = request.perform();
                    delivery = new Runnable() {
                        @Override
                        public void run() {
                            request.deliverResponse(response);
                        }
                    };
                } catch (final VolleyError error) {
                    delivery = new Runnable() {
                        @Override
                        public void run() {
                            request.deliverError(error);
                        }
                    };
                }
                new Handler(Looper.getMainLooper()).post(delivery);
            }
        });
        return request;
    }

    public Cache getCache() {
        return cache;
    }

    /** Nothing is cached, so clearing does nothing. */
    public static class Cache {
        public void clear() {
        }
    }
}
