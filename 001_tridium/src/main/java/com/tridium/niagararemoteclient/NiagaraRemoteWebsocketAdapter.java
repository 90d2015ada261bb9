/*
 * Bridges one websocket session to local TCP sockets. When the session opens it sends a client
 * hello carrying the pinned key hash and schedules keep-alive pings, then it answers binary frames
 * from the server. An OPEN frame connects a socket on localhost, limited and translated by the
 * client's port mapping, and starts a worker thread that sends socket bytes back as DATA frames.
 * Incoming DATA frames are written to that socket, and STATUS frames half-close or reset it.
 * Connections are shared through a concurrent map keyed by connection id and are removed when
 * stopped. Closing the session stops every connection and the pings, then notifies the client,
 * which may reconnect with a new adapter.
 */
package com.tridium.niagararemoteclient;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.api.WebSocketAdapter;

public class NiagaraRemoteWebsocketAdapter extends WebSocketAdapter
{
    private static final Logger LOGGER = Logger.getLogger(NiagaraRemoteWebsocketAdapter.class.getName());
    /**
     * Used both as the first delay and as the period of the ping task.
     */
    private static final long DEFAULT_PING_INTERVAL = TimeUnit.SECONDS.toMillis(15);
    
    /**
     * Active connections keyed by connection id.
     */
    private final Map<Integer, Connection> connectionMap;
    private final NiagaraRemoteClient client;
    private final ScheduledExecutorService executor;
    private final long pingInterval;
    
    /**
     * Constructor
     * 
     * @param client Niagara Remote client parent that kicked off this adapter
     */
    NiagaraRemoteWebsocketAdapter(NiagaraRemoteClient client)
    {
        this(client, DEFAULT_PING_INTERVAL);
    }

    /**
     * Constructor
     *
     * @param client Niagara Remote client parent that kicked off this adapter
     * @param pingInterval Interval to ping Niagara Remote to keep connection alive
     */
    NiagaraRemoteWebsocketAdapter(NiagaraRemoteClient client, long pingInterval)
    {
        // A concurrent map, because frame handlers add and read entries while worker threads
        // remove them in Connection.stop.
        this.connectionMap = new ConcurrentHashMap<>();
        this.client = client;
        this.pingInterval = pingInterval;

        ThreadFactory threadFactory = r ->{
            Thread thread = Executors.defaultThreadFactory().newThread(r);
            thread.setName(NiagaraRemoteConstants.PING_THREAD_NAME);
            return thread;
        };
        // Each adapter owns its own ping thread and shuts it down on close, so the adapter built
        // for a reconnect starts a fresh one.
        this.executor = Executors.newSingleThreadScheduledExecutor(threadFactory);
    }

    @Override
    public void onWebSocketConnect(Session session)
    {
        super.onWebSocketConnect(session);

        // Send client hello
        try
        {
            // The hello carries the protocol version as its header and the SHA-256 hash of the
            // pinned certificate's public key as its payload; a failure here is only logged, and
            // the pings are still scheduled.
            byte[] publicKeyBytes = client.getCertPublicKeyHashBytes();
            NiagaraRemoteMessage clientHello = new NiagaraRemoteMessage(NiagaraRemoteConstants.MESSAGE_TYPE_CLIENT_HELLO, NiagaraRemoteConstants.CLIENT_VERSION, publicKeyBytes);
            getRemote().sendBytesByFuture(ByteBuffer.wrap(clientHello.toBytes()));
        }
        catch(Exception ex)
        {
            LOGGER.log(Level.WARNING, "Error sending client hello.", ex);
        }

        // Start scheduled pings to keep connection alive
        executor.scheduleAtFixedRate(new PingRunnable(),
            pingInterval,
            pingInterval, TimeUnit.MILLISECONDS
        );
    }

    @Override
    public void onWebSocketClose(int statusCode, String reason)
    {
        super.onWebSocketClose(statusCode, reason);

        // Stop all connection worker threads
        for(Connection connection : connectionMap.values())
        {
            // Closing each socket makes the worker's blocked read fail and its loop end; stop
            // removes the entry during the iteration, which the ConcurrentHashMap iterator
            // tolerates.
            connection.stop();
        }

        // shutdownNow cancels the fixed-rate ping task before the client is told, because the
        // client may start reconnecting right away.
        executor.shutdownNow();
        client.websocketClosed(reason);
    }

    @Override
    public void onWebSocketError(Throwable cause)
    {
        LOGGER.log(Level.FINE, "Websocket error", cause);
    }

    @Override
    public void onWebSocketBinary(byte[] buf, int offset, int len)
    {
        NiagaraRemoteMessage message = NiagaraRemoteMessage.parseMessage(buf, offset, len);
        switch(message.getMessageType())
        {
            case NiagaraRemoteConstants.MESSAGE_TYPE_SERVER_HELLO -> handleServerHello(message);
            case NiagaraRemoteConstants.MESSAGE_TYPE_OPEN -> handleOpen(message);
            case NiagaraRemoteConstants.MESSAGE_TYPE_STATUS -> handleStatus(message);
            case NiagaraRemoteConstants.MESSAGE_TYPE_DATA -> handleData(message);
            // Frame types that parseMessage accepts but the server is not expected to send, such
            // as CLIENT_HELLO, are logged here.
            default -> LOGGER.severe(String.format("Unrecognized message type: 0x%02x", message.getMessageType()));
        }
    }

    @Override
    public void onWebSocketText(String message)
    {
        LOGGER.severe(String.format("Received unexpected websocket text: %s", message));
    }

    private void handleServerHello(NiagaraRemoteMessage message)
    {
        // A mismatched version is only logged, and the session stays open.
        if(message.getHeader() != NiagaraRemoteConstants.CLIENT_VERSION)
        {
            LOGGER.severe(String.format("Incompatible server version: 0x%02x", message.getHeader()));
        }
    }

    private void handleOpen(NiagaraRemoteMessage message)
    {
        int connectionId = message.getHeader();
        byte[] messageData = message.getMessageData();
        // The port is the first two payload bytes, unsigned and big-endian: bytes 0x1F 0x90 give
        // (31 << 8) | 144 = 8080.
        int port = ((messageData[0] &0xff) << 8) | (messageData[1] & 0xff);

        Map<Integer, Integer> portMapping = client.getPortMapping();
        // A null mapping lets any requested port through unchanged; otherwise only mapped keys are
        // allowed. With mapping {80 → 8080}, a request for 80 connects to 8080, while a request
        // for 443 is refused before any socket is opened.
        if(portMapping != null)
        {
            // Restrict port request to mapped ports
            Integer mappedPort = portMapping.get(port);
            if(mappedPort == null)
            {
                LOGGER.warning(String.format("Received open request to unmapped port %d", port));
                // Reject the port request
                sendStatusResponse(connectionId, NiagaraRemoteConstants.CONN_STATUS_REFUSED);
                return; // END
            }
            else
            {
                LOGGER.fine(String.format("Mapping requested port %d to local port %d", port, mappedPort));
                port = mappedPort;
            }
        }

        LOGGER.fine(String.format("Opening socket connection on port %d with connection id %d", port, message.getHeader()));

        try
        {
            // This runs inside onWebSocketBinary, so the connect blocks that callback until it
            // succeeds or fails.
            Socket socket = new Socket("localhost", port);
            InputStream socketIn = socket.getInputStream();
            OutputStream socketOut = socket.getOutputStream();

            Connection connection = new Connection(
                connectionId,
                socket,
                socketIn,
                socketOut);

            // Registered before the OPEN status is sent, so DATA frames the server sends in reply
            // find the connection.
            connectionMap.put(connectionId, connection);

            // Send status open
            sendStatusResponse(connectionId, NiagaraRemoteConstants.CONN_STATUS_OPEN);

            // Create worker thread
            new Thread(connection, NiagaraRemoteConstants.WORKER_THREAD_NAME).start();
        }
        catch(IOException e)
        {
            LOGGER.log(Level.WARNING, "Error opening socket.", e);
            // Any IOException, including a refused connect on the local port, is reported to the
            // server as REFUSED.
            sendStatusResponse(connectionId, NiagaraRemoteConstants.CONN_STATUS_REFUSED);
        }
    }

    private void handleStatus(NiagaraRemoteMessage message)
    {
        int connectionId = message.getHeader();
        // The status is the first payload byte.
        byte status = message.getMessageData()[0];
        Connection connection = connectionMap.get(connectionId);

        if(connection != null)
        {
            switch(status)
            {
                // The server has finished sending, so only the local socket's output is shut; the
                // connection stops once input is shut as well.
                case NiagaraRemoteConstants.CONN_STATUS_FIN ->
                    connection.shutdownOutput();
                // Reset aborts both directions: the socket is closed and the id is dropped from
                // the map.
                case NiagaraRemoteConstants.CONN_STATUS_RESET ->
                    connection.stop();
                // OPEN and REFUSED statuses from the server land here.
                default -> LOGGER.severe(String.format("Received unrecognized status 0x%02x for connection %d", status, connectionId));
            }
        }
        else
        {
            // Statuses for ids that have already stopped, for example after a reset, are ignored.
            LOGGER.fine(String.format("Received status request for unknown connection %d", connectionId));
        }
    }

    private void handleData(NiagaraRemoteMessage message)
    {
        LOGGER.finer(String.format("Handling data for connection id %d", message.getHeader()));

        int connectionId = message.getHeader();
        Connection connection = connectionMap.get(connectionId);

        if(connection != null)
        {
            try
            {
                LOGGER.finer(() -> String.format("Writing %d bytes to socket", message.getMessageData().length));
                // The frame's payload is written straight to the socket on the thread delivering
                // the frame; a write failure stops the connection and asks the server to reset its
                // side.
                connection.socketOut.write(message.getMessageData());
            }
            catch(IOException e)
            {
                LOGGER.log(Level.WARNING, "Error writing to socket", e);
                connection.stop();
                sendStatusResponse(connectionId, NiagaraRemoteConstants.CONN_STATUS_RESET);
            }
        }
        else
        {
            LOGGER.fine(String.format("Received data message for unknown connection %d", connectionId));
        }
    }

    private void sendStatusResponse(int connectionId, byte status)
    {
        // A status frame uses the connection id as its header and one status byte as its payload.
        NiagaraRemoteMessage statusMessage = new NiagaraRemoteMessage(NiagaraRemoteConstants.MESSAGE_TYPE_STATUS, connectionId, new byte[]{status});

        try
        {
            // sendBytesByFuture returns without waiting for delivery, so only exceptions thrown
            // while queuing reach this catch.
            getRemote().sendBytesByFuture(ByteBuffer.wrap(statusMessage.toBytes()));
        }
        catch(Exception e)
        {
            LOGGER.log(Level.WARNING, "Error sending status response.", e);
        }
    }

    /**
     * Connection
     * </p>
     * The worker thread for each connection id that proxies between the websocket and local socket ports.
     */
    class Connection implements Runnable
    {
        private final int connectionId;
        private final Socket socket;
        private final InputStream socketIn;
        private final OutputStream socketOut;
        /**
         * Set before input is shut or the socket is closed, so the IOException that this causes in
         * the blocked read is treated as expected, and no RESET is sent.
         */
        private boolean stopping = false;

        public Connection(int connectionId, Socket socket, InputStream in, OutputStream out)
        {
            this.connectionId = connectionId;
            this.socket = socket;
            this.socketIn = in;
            this.socketOut = out;
        }

        /**
         * Called for a FIN from the server; once both directions are shut, the connection stops
         * and leaves the map.
         */
        public synchronized void shutdownOutput()
        {
            try
            {
                socket.shutdownOutput();
            }
            catch(IOException e)
            {
                LOGGER.log(Level.WARNING, "Error shutting down socket output.", e);
            }

            if(socket.isInputShutdown())
            {
                stop();
            }
        }

        /**
         * Called by the worker at local end of stream; it mirrors shutdownOutput, so whichever
         * half-close comes second stops the connection.
         */
        public synchronized void shutdownInput()
        {
            stopping = true;

            try
            {
                socket.shutdownInput();
            }
            catch(IOException e)
            {
                LOGGER.log(Level.WARNING, "Error shutting down socket input.", e);
            }

            if(socket.isOutputShutdown())
            {
                stop();
            }
        }

        @Override
        public void run()
        {
            // Each read is forwarded as one DATA frame with at most 4096 payload bytes, so a frame
            // is at most 4101 bytes long.
            byte[] buffer = new byte[4096];

            while(!socket.isClosed() && !socket.isInputShutdown())
            {
                try
                {
                    int length = socketIn.read(buffer);
                    // A zero-length read sends nothing, and the loop reads again.
                    if(length > 0)
                    {
                        byte[] messageBytes = new byte[length];
                        System.arraycopy(buffer, 0, messageBytes, 0, length);
                        NiagaraRemoteMessage message = new NiagaraRemoteMessage(NiagaraRemoteConstants.MESSAGE_TYPE_DATA, connectionId, messageBytes);
                        LOGGER.fine(() -> String.format("Writing %d bytes to websocket", length));
                        getRemote().sendBytesByFuture(ByteBuffer.wrap(message.toBytes()));
                    }
                    else if(length == -1)
                    {
                        // Connection reached end of stream
                        shutdownInput();
                        // Tells the server that no more data comes from this side; the socket's
                        // output stays open for server data until the server's own FIN.
                        sendStatusResponse(connectionId, NiagaraRemoteConstants.CONN_STATUS_FIN);
                        break; // END
                    }
                }
                catch(IOException e)
                {
                    // The catch does not break the loop; the loop ends because stop has closed the
                    // socket, which the while condition sees on its next check.
                    if(!stopping)
                    {
                        LOGGER.log(Level.WARNING, "Error reading socket data.", e);
                        stop();
                        sendStatusResponse(connectionId, NiagaraRemoteConstants.CONN_STATUS_RESET);
                    }
                }
            }
        }

        public void stop()
        {
            stopping = true;
            try
            {
                socket.close();
            }
            catch(IOException e)
            {
                LOGGER.log(Level.WARNING, "Failed to close socket.", e);
            }
            // After removal, later STATUS and DATA frames for this id fall into the
            // unknown-connection branches.
            connectionMap.remove(connectionId);
        }
    }

    class PingRunnable implements Runnable
    {
        @Override
        public void run()
        {
            try
            {
                // The ping has an empty payload. The IOException is caught inside run, so a failed
                // ping does not cancel later runs of the fixed-rate task.
                getRemote().sendPing(ByteBuffer.allocate(0));
                LOGGER.fine("Ping success");
            }
            catch(IOException e)
            {
                LOGGER.log(Level.SEVERE, "Ping failed", e);
            }
        }
    }
}
