/*
 * Sends messages through MulticastQueueThread to a loopback UDP socket and decodes each datagram
 * with SerializeUtil. Also checks that MessagingServerParameter records the local host name and
 * addresses.
 */
package com.renbetix.util.msg;

import static org.junit.Assert.assertEquals;

import com.renbetix.util.serialization.SerializeUtil;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.stream.Collectors;

import org.junit.Test;

public class MulticastQueueThreadTest {

	/**
	 * Waits up to 10 s for one datagram and decodes its bytes, read as UTF-8, back into a
	 * WSSMessagePacket; the buffer is larger than any UDP payload.
	 */
	private static WSSMessagePacket receive(DatagramSocket receiver) throws Exception {
		receiver.setSoTimeout(10000);
		DatagramPacket packet = new DatagramPacket(new byte[65536], 65536);
		receiver.receive(packet);
		return SerializeUtil.getDecodedObject(new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8));
	}

	@Test
	public void postedMessageArrivesAsOneDatagram() throws Exception {
		try (DatagramSocket receiver = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
			MulticastQueueThread q = new MulticastQueueThread("test", "127.0.0.1", String.valueOf(receiver.getLocalPort()));
			q.start();
			q.postMessage("id-1", "first", "payload");
			WSSMessagePacket packet = receive(receiver);
			assertEquals("id-1", packet.getId());
			assertEquals("first", packet.getMessage());
			assertEquals("payload", packet.getData());
			// The queue thread is expected to end on interrupt, and join waits up to 10 s for
			// that.
			q.interrupt();
			q.join(10000);
		}
	}

	@Test
	public void defaultGroupComesFromTheSetting() throws Exception {
		// With no arguments, the group address comes from this property and the port is expected
		// to be 4445, the receiver's fixed port.
		System.setProperty("renbetix.multicast.address", "127.0.0.1");
		try (DatagramSocket receiver = new DatagramSocket(4445, InetAddress.getLoopbackAddress())) {
			MulticastQueueThread q = new MulticastQueueThread();
			q.start();
			// Null data is accepted; only the message is checked on arrival.
			q.postMessage("id-2", "quote", null);
			assertEquals("quote", receive(receiver).getMessage());
			q.interrupt();
			q.join(10000);
		}
	}

	@Test
	public void parameterRecordsThisHost() throws Exception {
		MessagingServerParameter param = new MessagingServerParameter("c");
		// The host name must be the local host's canonical name.
		assertEquals(InetAddress.getLocalHost().getCanonicalHostName(), param.getHostName());
		assertEquals("c", param.getComment());
		// every interface address, not only the loopback ones
		assertEquals(NetworkInterface.networkInterfaces().flatMap(NetworkInterface::inetAddresses).map(InetAddress::getHostAddress).collect(Collectors.toSet()),
				new HashSet<>(Arrays.asList(param.getIps())));
	}
}
