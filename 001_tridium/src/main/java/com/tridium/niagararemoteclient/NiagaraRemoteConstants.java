/*
 * Shared constants for the tunnel protocol and its threads: the one-byte frame types, the one-byte
 * connection status codes carried as a status frame's payload, the five-byte frame header size,
 * the reconnect backoff timing, and the thread names.
 */
package com.tridium.niagararemoteclient;

import java.time.Duration;

/**
 * Niagara remote constants
 */
public class NiagaraRemoteConstants
{
    public static final byte MESSAGE_TYPE_CLIENT_HELLO = (byte) 0x01;
    public static final byte MESSAGE_TYPE_SERVER_HELLO = (byte) 0x02;
    public static final byte MESSAGE_TYPE_OPEN = (byte) 0x03;
    public static final byte MESSAGE_TYPE_STATUS = (byte) 0x04;
    public static final byte MESSAGE_TYPE_DATA = (byte) 0x05;

    public static final int CLIENT_VERSION = 0x03;

    // Status types
    public static final byte CONN_STATUS_OPEN = 0x01;
    public static final byte CONN_STATUS_FIN = 0x02;
    public static final byte CONN_STATUS_RESET = 0x03;
    public static final byte CONN_STATUS_REFUSED = 0x04;

    /**
     * One type byte plus a four-byte int header, the minimum length
     * NiagaraRemoteMessage.parseMessage accepts.
     */
    public static final int MESSAGE_HEADER_SIZE = 5;
    public static final String NIAGARA_REMOTE_CLIENT_CONNECTION = "attemptNiagaraRemoteClientConnection";
    /**
     * With multiplier 2 the base wait grows 5, 10, 20, 40, 80, 160 seconds and is held at the
     * 5-minute maximum after that; the 0.2 factor spreads each wait by about a fifth either way.
     */
    public static final Duration RETRY_INITIAL_INTERVAL = Duration.ofSeconds(5);
    public static final Duration RETRY_MAX_INTERVAL = Duration.ofMinutes(5);
    public static final double RETRY_MULTIPLIER = 2;
    public static final double RETRY_RANDOMIZATION_FACTOR = 0.2;

    public static final String THREAD_NAME_PREFIX = "niagara-remote-client";
    /**
     * Yields names such as niagara-remote-client.connector; the client's connector executor, each
     * adapter's ping executor and each connection worker thread take these names.
     */
    public static final String CONNECTOR_THREAD_NAME = String.format("%s.%s", THREAD_NAME_PREFIX, "connector");
    public static final String PING_THREAD_NAME = String.format("%s.%s", THREAD_NAME_PREFIX, "ping");
    public static final String WORKER_THREAD_NAME = String.format("%s.%s", THREAD_NAME_PREFIX, "worker");
}
