package com.dallatec.ecgpatch.standins;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the record sync server, which cannot be had here: a TCP server on a loopback port
 * that takes the record packets SyncManager writes back to back on its socket, splits them by the
 * packet's own length fields (header, packet ID, flags, mode, symptoms, scale and battery, time,
 * heart rate, samples, the XTAA block with tags and note, the XTDI device block, CRC) and keeps
 * every record it receives.
 */
public class SyncServerStandIn {

    private final ServerSocket server;
    public final List<byte[]> records = new CopyOnWriteArrayList<>();

    public SyncServerStandIn() throws IOException {
        server = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
        Thread acceptor = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket socket = server.accept();
                    Thread reader = new Thread(() -> read(socket));
                    reader.setDaemon(true);
                    reader.start();
                } catch (IOException e) {
                    return;
                }
            }
        });
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public int port() {
        return server.getLocalPort();
    }

    public void stop() throws IOException {
        server.close();
    }

    private void read(Socket socket) {
        try (Socket s = socket) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            while (true) {
                ByteArrayOutputStream record = new ByteArrayOutputStream();
                int flags = take(in, record, 4 + 12 + 1)[16] & 0xFF;
                take(in, record, 1 + (flags & 0x0F) + ((flags & 0x20) != 0 ? 4 : 0) + ((flags & 0x10) != 0 ? 2 : 0) + 16 + 1);
                take(in, record, number(take(in, record, 2), 0) + 4 + 2);
                byte[] lengths = take(in, record, 4);
                take(in, record, number(lengths, 0) + number(lengths, 2) + 4 + 6);
                take(in, record, (take(in, record, 1)[0] & 0xFF) + 2);
                records.add(record.toByteArray());
            }
        } catch (IOException e) {
            // the app closed the socket
        }
    }

    private static byte[] take(DataInputStream in, ByteArrayOutputStream record, int count) throws IOException {
        byte[] bytes = new byte[count];
        in.readFully(bytes);
        record.write(bytes);
        return bytes;
    }

    private static int number(byte[] bytes, int at) {
        return ((bytes[at] & 0xFF) << 8) | (bytes[at + 1] & 0xFF);
    }
}
