package com.garderel.registration;

import static org.junit.jupiter.api.Assertions.assertFalse;

import com.garderel.gui.SwingUtils;
import com.sun.net.httpserver.HttpServer;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Window;
import java.io.File;
import java.nio.file.Path;

import javax.swing.AbstractButton;
import javax.swing.JTextField;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import registrationserver.RegistrationServer;

/** Remove Startup Image against the registration stand-in, which always refuses (needs a display). */
class RegisterTest
{
	@Test
	void registrationIsRefusedAndTheMarkerIsNotWritten(@TempDir Path tmp) throws Exception
	{
		HttpServer server = RegistrationServer.start(0);
		try
		{
			String site = "http://127.0.0.1:" + server.getAddress().getPort() + "/eqserver";
			// the stand-in answers, and its answer is a refusal
			assertFalse(new RegistrationRequest(site, "public/registration")
					.request("Ann", "ann@example.org", "Quakes", "KEY-1", "Waves", "V4.6"));

			File marker = tmp.resolve("marker").toFile();
			Register register = new Register(marker.getPath(), site, "public/registration", "Waves", "V4.6");
			Thread user = new Thread(() -> {
				fillAndPress("Register", "Ann", "ann@example.org", "Quakes", "KEY-1");
				fillAndPress("No");   // "Try Again?" after the refusal
			});
			user.start();
			register.register();
			user.join();
			assertFalse(register.isSuccess());
			assertFalse(marker.exists());
		}
		finally
		{
			server.stop(0);
		}
	}

	/** Waits for a showing button with the text, types the texts into the fields of its window, and presses it. */
	static void fillAndPress(String button, String... texts)
	{
		for (int tries = 0; tries < 100; tries++)
		{
			for (Window w : Window.getWindows())
			{
				AbstractButton b = w.isShowing() ? find(w, button) : null;
				if (b != null)
				{
					try
					{
						EventQueue.invokeAndWait(() -> {
							int i = 0;
							for (Component c : SwingUtils.getAllComponents(w))
								if (c instanceof JTextField && i < texts.length) ((JTextField) c).setText(texts[i++]);
							b.doClick();
						});
					}
					catch (Exception e)
					{
						throw new IllegalStateException(e);
					}
					return;
				}
			}
			try { Thread.sleep(100); } catch (InterruptedException e) { return; }
		}
		throw new IllegalStateException("no button " + button);
	}

	static AbstractButton find(Container c, String text)
	{
		for (Component k : SwingUtils.getAllComponents(c))
			if (k instanceof AbstractButton && text.equals(((AbstractButton) k).getText())) return (AbstractButton) k;
		return null;
	}
}
