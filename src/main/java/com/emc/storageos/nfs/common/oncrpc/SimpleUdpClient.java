/*
 * run resolves the host, sends the request bytes from a fresh socket and parses only the reply
 * header with RpcReply.read, discarding any result that follows. Each call opens and closes its
 * own socket, so runs share no state.
 */
package com.emc.storageos.nfs.common.oncrpc;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * Sends one RPC call in a datagram and waits for its reply. The call fails when no reply comes in
 * time, or when the reply is not an accepted SUCCESS.
 */
public class SimpleUdpClient {
    private static final int TIMEOUT_MS = 5000;
    private static final int BUFFER_SIZE = 64 * 1024;

    private final String _host;
    private final int _port;
    private final XDR _request;

    public SimpleUdpClient(String host, int port, XDR request) {
        _host = host;
        _port = port;
        _request = request;
    }

    public void run() throws IOException {
        byte[] sendData = _request.getBytes();
        try (DatagramSocket socket = new DatagramSocket()) {
            // receive throws SocketTimeoutException, an IOException, after 5000 ms without a
            // datagram.
            socket.setSoTimeout(TIMEOUT_MS);
            socket.send(new DatagramPacket(sendData, sendData.length, InetAddress.getByName(_host), _port));
            // 64 KiB covers the largest possible UDP payload, so a reply is never cut short by
            // this buffer.
            byte[] receiveData = new byte[BUFFER_SIZE];
            DatagramPacket receivePacket = new DatagramPacket(receiveData, receiveData.length);
            socket.receive(receivePacket);

            // Only the received length is copied, so the parser sees none of the buffer's unused
            // trailing zeros.
            XDR reply = new XDR(java.util.Arrays.copyOf(receiveData, receivePacket.getLength()));
            RpcReply header;
            try {
                header = RpcReply.read(reply);
            } catch (RuntimeException e) {
                throw new IOException("Malformed RPC reply from " + _host + ":" + _port, e);
            }
            // A denied reply, or an accepted one in any other state such as PROC_UNAVAIL, is
            // reported with the header's toString in the message.
            if (!(header instanceof RpcAcceptedReply)
                    || ((RpcAcceptedReply) header).getAcceptState() != RpcAcceptedReply.AcceptState.SUCCESS) {
                throw new IOException("RPC call to " + _host + ":" + _port + " failed: " + header);
            }
        }
    }
}
