/*
 * Turns title changes in the chat browser page into voice playback. On a play title, play stops
 * anything current, records the id and downloads the file on a background thread, and start then
 * runs on the UI thread only if that id is still the current one. stop closes the clip and calls
 * page script to reset the icon and title. playingId and clip are only changed on the display
 * thread: the title and dispose listeners and the asyncExec runnables all run there, and the audio
 * line listener only posts back.
 */
package cn.jalsavel.main;

import cn.jalsavel.cs.util.PrintInfoUtil;
import cn.jalsavel.frame.ResourceInterface;

import java.io.File;

import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.UnsupportedAudioFileException;

import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.TitleEvent;
import org.eclipse.swt.browser.TitleListener;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.program.Program;

/**
 * 对话记录中语音消息的播放。页面的 playVoice（HtmlUtil.createVoiceJS）把标题设为
 * "play_id=图片id&amp;url=地址"，再点一次为 "stop_id=..."，清空记录时为 "stop_id="。
 * 语音下载到声音目录后播放，开始和结束时调用页面的 setPlayStart / setPlayStop 改变图标；
 * Java Sound 播放不了的格式（如 mp3）交给系统的默认程序。
 */
public class KSHtmlPlayer implements ResourceInterface {

	private final Browser browser;
	/** 正在播放的语音（图片 id）和声音 */
	private String playingId;
	private Clip clip;

	public KSHtmlPlayer(Browser browser) {
		this.browser = browser;
		browser.addTitleListener(new TitleListener() {
			@Override
			public void changed(TitleEvent event) {
				String title = event.title;
				if (title == null) {
					return;
				}
				if (title.startsWith("play_id=")) {
					// The id is the text between "play_id=" and "&url=", and the url is everything
					// after "&url=". A title without "&url=" is ignored.
					int at = title.indexOf("&url=");
					if (at > 0) {
						play(title.substring("play_id=".length(), at), title.substring(at + "&url=".length()));
					}
				} else if (title.startsWith("stop_id=")) {
					stop();
				}
			}
		});
		browser.addDisposeListener(new DisposeListener() {
			@Override
			public void widgetDisposed(DisposeEvent e) {
				stop();
			}
		});
	}

	private void play(final String id, final String url) {
		stop();
		// The id is recorded before the download, so a newer play or a stop during the download
		// makes start discard the stale result.
		playingId = id;
		new Thread(new Runnable() {
			public void run() {
				// downloadSoundFile 取 "名称&类型&地址" 的最后一段为地址
				final String path = frameUtil.downloadSoundFile(id + "&voice&" + url);
				if (!browser.isDisposed()) {
					browser.getDisplay().asyncExec(new Runnable() {
						public void run() {
							start(id, path);
						}
					});
				}
			}
		}, "voice-download").start();
	}

	private void start(final String id, String path) {
		// This drops a download that finished after the browser closed or after another voice or a
		// stop replaced it.
		if (browser.isDisposed() || !id.equals(playingId)) {
			return;
		}
		try {
			if (path == null) {
				// A failed download is turned into an exception so the generic catch below logs it
				// and resets the icon.
				throw new IllegalStateException("语音下载失败：" + id);
			}
			final Clip c = AudioSystem.getClip();
			c.open(AudioSystem.getAudioInputStream(new File(path)));
			c.addLineListener(new LineListener() {
				@Override
				public void update(LineEvent event) {
					// STOP is reported on the audio thread both at natural end and after stop()
					// calls c.stop(). The clip == c check ignores clips that have already been
					// stopped or replaced.
					if (event.getType() == LineEvent.Type.STOP && !browser.isDisposed()) {
						browser.getDisplay().asyncExec(new Runnable() {
							public void run() {
								if (clip == c) {
									stop();
								}
							}
						});
					}
				}
			});
			// The clip is stored before start so the STOP handler can recognize it.
			clip = c;
			execute("setPlayStart('" + id + "')");
			c.start();
		} catch (UnsupportedAudioFileException e) {
			// Formats Java Sound rejects are opened with the system's default program, and stop
			// then resets the page icon. The path is non-null here because a null path throws
			// earlier.
			Program.launch(path);
			stop();
		} catch (Exception e) {
			PrintInfoUtil.print("播放语音", e);
			stop();
		}
	}

	/** 停止正在播放的语音，图标和标题复原 */
	private void stop() {
		if (clip != null) {
			Clip c = clip;
			// The field is cleared before c.stop(), so the STOP event this triggers fails the clip
			// == c check and stop is not re-entered.
			clip = null;
			c.stop();
			c.close();
		}
		if (playingId != null) {
			// 标题复原，同一条语音再点时标题才会再变
			execute("setPlayStop('" + playingId + "');document.title='';");
			playingId = null;
		}
	}

	private void execute(String script) {
		if (!browser.isDisposed()) {
			browser.execute(script);
		}
	}
}
