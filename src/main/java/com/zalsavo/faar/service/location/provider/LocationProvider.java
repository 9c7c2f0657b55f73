package com.zalsavo.faar.service.location.provider;

import com.zalsavo.faar.service.location.FixListener;

/**
 * A source of location fixes that passes them on to one consumer.
 */
public interface LocationProvider extends FixListener {
    void setConsumer(LocationConsumer consumer);

    void start();

    void stop();

    void setMinTimestamp(long minTimestamp);

    void pause();
}
