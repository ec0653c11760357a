/*
 * Builds a machine identity string on each call from two sources. The first is selected
 * /proc/cpuinfo fields of the first processor block, joined with "-". The second is the hardware
 * addresses of the non-loopback interfaces as dash-separated upper-case hex, sorted and joined
 * with ",". A read failure in either part is reported through PrintInfoUtil and leaves that part
 * empty.
 */
package cn.jalsavel.cs.util;

import java.io.IOException;
import java.net.NetworkInterface;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * 本机信息
 */
public class SystemProcess {

	/** /proc/cpuinfo 里标识处理器的字段（x86 为厂商与型号，ARM 有序列号） */
	private static final List<String> CPU_KEYS = Arrays.asList("vendor_id", "cpu family", "model", "stepping",
			"CPU implementer", "CPU part", "Serial");

	/**
	 * 机器码原文：CPU 标识 + ";" + 排序后的各网卡 MAC，如 "GenuineIntel-6-85-7;02-42-AC-11-00-02"。
	 * 读不到的部分为空。
	 */
	public static String getCpuidAndMacs() {
		List<String> cpu = new ArrayList<String>();
		List<String> macs = new ArrayList<String>();
		try {
			for (String line : Files.readAllLines(Paths.get("/proc/cpuinfo"))) {
				// A blank line separates processor blocks in /proc/cpuinfo, so stopping at the
				// first blank line after a match keeps other cores from repeating the same values.
				if (line.trim().isEmpty() && !cpu.isEmpty()) break; // 只看第一个处理器
				int i = line.indexOf(':');
				if (i > 0 && CPU_KEYS.contains(line.substring(0, i).trim())) cpu.add(line.substring(i + 1).trim());
			}
		} catch (IOException e) {
			PrintInfoUtil.print("读取 /proc/cpuinfo", e);
		}
		try {
			for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				byte[] mac = ni.getHardwareAddress();
				if (ni.isLoopback() || mac == null || mac.length == 0) continue;
				StringBuilder sb = new StringBuilder();
				// Formatter prints a Byte under %02X as unsigned, so each byte becomes exactly two
				// hex digits.
				for (byte b : mac) sb.append(sb.length() > 0 ? "-" : "").append(String.format("%02X", b));
				macs.add(sb.toString());
			}
		} catch (IOException e) {
			PrintInfoUtil.print("读取网卡地址", e);
		}
		// Sorting makes the result independent of the order in which interfaces are enumerated.
		Collections.sort(macs);
		return String.join("-", cpu) + ";" + String.join(",", macs);
	}
}
