/*
 * Writes PlayerInfo snapshots taken from a blocking queue to a file as a JSON array, keeping only
 * the newest queued snapshot on each write. With repeat false, run writes once and returns. With
 * repeat true, it loops until prepareToStop clears the flag, then drains whatever is still queued.
 * The flag is only checked between writes, so a thread blocked in take waits for one more snapshot
 * before it notices the stop.
 */
package me.zalrotra.bukkitlinked.threads;

import com.google.gson.Gson;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import me.zalrotra.bukkitlinked.models.PlayerInfo;

public class PlayerInfoSaveRunnable implements Runnable {

	private final BlockingQueue<PlayerInfo[]> queue;
	private final File file;
	private final boolean repeat;
	private final AtomicBoolean keepRunning = new AtomicBoolean(true);

	public PlayerInfoSaveRunnable(File file, BlockingQueue<PlayerInfo[]> queue, boolean repeat) {
		this.queue = queue;
		this.file = file;
		this.repeat = repeat;
	}
	
	public synchronized void prepareToStop() {
		keepRunning.set(false);
	}

	@Override
	public void run() {
		while (keepRunning.get()) {
			consume();
			if (!repeat) return;
		}
		while (!queue.isEmpty()) {
			consume();
		}
	}

	private void consume() {
		try {
			// take blocks until a snapshot arrives; the inner loop then discards older queued
			// snapshots, so three queued arrays give one write of the third.
			PlayerInfo[] infos = queue.take();
			while (!queue.isEmpty()) {
				infos = queue.take();
			}
			Gson gson = new Gson();
			String jsonString = gson.toJson(infos);
			BufferedWriter bw = null;
			try {
				// FileOutputStream truncates the file, so each write replaces the previous
				// contents.
				bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8));
				bw.write(jsonString);
			} catch (IOException ioe) {
				ioe.printStackTrace();
			} finally { 
				try { if (bw != null) bw.close();
				} catch (Exception e) { }
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

}
