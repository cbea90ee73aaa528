package ru.seltevo.bgbilling.kernel.wifi.server.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.wifi.GlobalConfig;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.Pair;

/**
 * Utility class for running the configured scripts.
 */
public class ScriptUtil {
	private static Logger log=LogManager.getLogger();
	GlobalConfig cfg=GlobalConfig.getGlobalConfig();
	
	public ScriptUtil() {
		init();
	}

	public void init() {
	}

	/**
	 * Run login script and pass ip and attributes to it
	 * @param ip
	 * @param atrList
	 */
	public void runStartScript(String ip,List<String> atrList)  {
		try {
			// Each attribute is followed by one space and passed unquoted, so an attribute
			// containing spaces reaches the script as several arguments.
			String attributes="";
			for (String attr:atrList) {
				attributes=attributes+attr+" ";
			}			
			String command=cfg.getLoginScript()+" "+ip+" "+attributes;
			runCommand(command);
		}catch(Exception ex) {
			log.error("error run start script", ex);
		}
		
	}
	private void runCommand(String command) throws IOException {
		log.info("script command: "+command);
		CommandUtil.runCommand(command);
	}

	/**
	 * Run logout script and pass ip
	 * @param ip
	 */
	public void runStopScript(String ip)  {
		try {
			String command=cfg.getLogoutScript()+" "+ip;
			runCommand(command);
		}catch(Exception ex) {
			log.error("error run stop script", ex);
		}
	}

	public void runInitScript()  {
		try {
			String command=cfg.getInitScript();
			runCommand(command);
		}catch(Exception ex) {
			log.error("error run init script", ex);
		}
	}


	/**
	 * Get ips counts list
	 * @return map ip - input bytes, output bytes
	 */
	public Map<String, Pair<Long, Long>> getIpCountInfo() throws BGException{
		// Returns an empty map when no count script is configured; otherwise each output line must
		// be "ip<TAB>inBytes<TAB>outBytes", and a later line for the same ip replaces the earlier
		// one.
		Map<String, Pair<Long, Long>> result=new HashMap<String, Pair<Long,Long>>();
		try {
			InputStream input=null;
			InputStream errors=null;
			Process proc=null;
			String command=null;
			BufferedReader inBufReader=null;
			try {
				command=cfg.getIpCountScript();
				if (command==null) {					
					log.error("getIpCountInfo(): command = "+command);
					return result;
				}
				proc=Runtime.getRuntime().exec(command);
				errors=proc.getErrorStream();
				input=proc.getInputStream();
				// Standard output is read in full before standard error, so a command that writes
				// many lines does not block on a full pipe while its error stream is read.
				InputStreamReader inReader=new InputStreamReader(input);
				inBufReader=new BufferedReader(inReader);
				String str=null;
				List<String> lines=new ArrayList<String>();
				while ((str=inBufReader.readLine()) !=null) {
					lines.add(str);
				}
				InputStreamReader errReader=new InputStreamReader(errors);
				BufferedReader errBufReader=new BufferedReader(errReader);
				StringBuffer errorBuf=new StringBuffer();
				while ((str=errBufReader.readLine()) !=null) {
					errorBuf.append(str);
				}
				// Any text at all on stderr counts as failure, even if stdout holds valid counts.
				if (errorBuf.length()>0) {
					log.error("Error while geting ip info: "+errorBuf);
					throw new BGException("Error in "+cfg.getIpCountScript());
				}
				for (String line:lines) {
					// The line is trimmed before splitting, so a leading or trailing tab is
					// dropped; exactly three fields are required, otherwise the whole call fails.
					String[] subStrs=line.trim().split("\\t");
					if (subStrs.length!=3) {
						throw new BGException("Bad result format for "+cfg.getIpCountScript());
					}
					String ip=subStrs[0];
					// Unparsable numbers become -1 and are rejected below, so the counts must be
					// zero or greater.
					long inputBytes=Utils.parseLong(subStrs[1],-1L);
					long outputBytes=Utils.parseLong(subStrs[2],-1L);
					if (ip.matches("\\d{1,3}\\.d{1,3}\\.d{1,3}\\.d{1,3}\\.")) {
						throw new BGException("Bad ip format in "+cfg.getIpCountScript());
					}
					if (inputBytes<0 || outputBytes<0) {
						throw new BGException("Bad byte format in "+cfg.getIpCountScript());
					}
					Pair<Long, Long> pair=new Pair<Long, Long>(inputBytes, outputBytes);
					result.put(ip, pair);
				}
				// Waited for only after both streams are read, so the command does not block on a
				// full pipe.
				proc.waitFor();
				log.debug("ips:");
				for (Map.Entry<String, Pair<Long, Long>> entry:result.entrySet()) {
					log.debug(entry.getKey()+":"+entry.getValue().getFirst()+":"+entry.getValue().getSecond());
				}
			}catch(IOException ex) {
				// An IOException is only logged, and the call returns whatever was collected up to
				// that point.
				log.error("", ex);
			}
			finally {
				try {
					if (proc!=null) {
						proc.destroy();
					}
					if (inBufReader!=null) {
						inBufReader.close();
					}
				}catch(IOException e) {
					log.error("", e);
				}
			}
		}catch(InterruptedException e) {
			throw new BGException(e);
		}
		return result;
	}
}
