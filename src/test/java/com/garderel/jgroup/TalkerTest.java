/*
 * Starts two Talkers in the EQWAVE group on the port set in jgroup.port, one sending and one
 * listening, and each handler puts received messages on its own queue. The listener must get the
 * message within 5 s, and the sender's own queue must stay empty for 500 ms.
 */
package com.garderel.jgroup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class TalkerTest
{
	@Test
	void aMessageReachesTheOtherTalkersButNotTheSender() throws Exception
	{
		System.setProperty("jgroup.port", "25600");
		BlockingQueue<String> sent = new LinkedBlockingQueue<>();
		BlockingQueue<String> heard = new LinkedBlockingQueue<>();
		Talker sender = new Talker(Talker.EQWAVE, p -> sent.add(p._message));
		new Talker(Talker.EQWAVE, p -> heard.add(p._message));

		sender.send("place:1700000000000:Dunedin:-45.87:170.50");

		assertEquals("place:1700000000000:Dunedin:-45.87:170.50", heard.poll(5, TimeUnit.SECONDS));
		assertNull(sent.poll(500, TimeUnit.MILLISECONDS));
	}
}
