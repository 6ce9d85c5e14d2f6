/*
 * Performs an ICMP ping sweep over the IPv4 ranges added before startIPScan. runIPv4Scan totals
 * the addresses, scales thread counts and the poll interval, and creates a fixed thread pool and a
 * CountDownLatch sized to the total before running run() on its own thread. run() walks each
 * range, counts down at once for skipped addresses and submits one worker per other address. Each
 * worker pings up to twice, adds answering hosts to foundDevices and counts down in finally.
 * isFinished and waitFinished watch the latch while a caller drains foundDevices.
 */
package components.core.netscan;

import components.base.log.LogManager;
import components.base.utils.RuntimeUtils;
import components.base.utils.StringUtils;
import components.common.net.IPRange;
import components.common.net.IPv4Range;
import components.common.net.Network;
import components.common.net.NetworkTypeEnum;
import components.core.device.NetworkDevice;
import components.core.device.list.DeviceList;
import components.core.handler.LogHandler;
import components.core.locale.RestLocalizer;
import components.core.locale.ThreadLocalizer;
import components.core.manager.ConfigManager;
import components.core.manager.NetworkManager;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Scans an ip rangelists for networkdevices
 */
public class IPScanner implements Runnable{

	private class worker implements Runnable {

		public CountDownLatch countDown;
		private InetAddress addr;

		public worker(InetAddress addr, CountDownLatch countDown, RestLocalizer restLocalizer, ExecutorService executor) {
			this.addr = addr;
			this.countDown = countDown;
			// Field initializers run before this body, so the localizer passed from the submitting
			// thread replaces the one read by the initializer, and pool threads log with that
			// localizer.
			localizer = restLocalizer;
		}

		private RestLocalizer localizer = ThreadLocalizer.getRestLocalizer();
		private int pingCount = 0;
		private int sleepTime = 0;
		
		public void run() 
		{
			boolean noCountdown = false;
			try 
			{
				Thread.currentThread().setName("ICMP: " + addr.getHostAddress());
				Thread.currentThread().setPriority(Thread.MIN_PRIORITY);

				if (sleepTime > 0)
					Thread.sleep(sleepTime);

				LogHandler.getHandler(LogManager.logger).logScan.fine(new String("Sending ping to device: "+addr.getHostAddress()));

				boolean isReachable = false;
				
				// With echo skipped every address counts as reachable; otherwise at most two pings
				// of icmpTimeout ms run, each failure followed by a 50 ms pause, so with defaults
				// an unreachable host takes about 2×2500+2×50 = 5100 ms. Exceptions from
				// isReachable count as no answer.
				if (ConfigManager.getCurrentConfig().getSystemConfig().isSkipEcho())
					isReachable = true;
				else
					while (!isReachable && pingCount < 2){
						pingCount ++;
						
						try{isReachable= addr.isReachable(icmpTimeout);} catch (Exception ex){}
					
						if (!isReachable){
							LogHandler.getHandler(LogManager.logger).logScan.finest(new String("Resending ping to device: "+addr.getHostAddress()));
							Thread.sleep(50);
						}
					}

				if (isReachable) 
				{
					//Add Device if found
					NetworkDevice device = new NetworkDevice(ConfigManager.getCurrentConfig().getAgentId());
					if (addr instanceof Inet4Address)
						device.ipAddressType = NetworkTypeEnum.IPV4.getValue();
					else if (addr instanceof Inet6Address)
						device.ipAddressType = NetworkTypeEnum.IPV6.getValue();
					else
						device.ipAddressType = NetworkTypeEnum.Unsupported.getValue();
					// Host name starts as the address, is replaced by the canonical lookup and
					// falls back to getHostName when that is empty.
					device.ipAddress = device.hostName = addr.getHostAddress();
					device.hostName =  addr.getCanonicalHostName(); //Get Hostname with Host lookup
					if (StringUtils.isNullOrEmpty(device.hostName))
						device.hostName = addr.getHostName(); //Try reverse lookup 
					device.deviceAdded = new Timestamp(new Date().getTime());
					// When lookup produced a real name, the device name is its first label, so
					// "host.example.org" becomes "host"; otherwise the address is used.
					if (!device.ipAddress.equals(device.hostName))
						device.name = device.hostName.split("\\.")[0];
					else
						device.name = device.ipAddress;

					foundDevices.add(device);

					//Log
					LogHandler.getHandler(LogManager.logger).logScan.info( String.format(localizer.deviceFound, device.ipAddress, device.name));
				} 
			} catch (Exception e) {
				e.printStackTrace();
			} finally{
				// Counting down in finally means a failing worker still brings the latch closer to
				// zero, so waiting callers are not left blocked.
				if (!noCountdown)
					countDown.countDown();
			}
			
		}
	}
	
	//Found devices
	public DeviceList foundDevices;

	private ThreadPoolExecutor executor = null;
	private CountDownLatch countDown = null; 
	/**
	 * Defaults; runIPv4Scan only ever raises numberofThreads and loopTime, so raised values stay
	 * on this instance for later scans.
	 */
	public int numberofThreads = 254;
	public int numberofSNMPThreads = 254;
	public int icmpTimeout = 2500;
	public int loopTime = 5000;
	/**
	 * When true, startIPScan returns right after starting the sweep thread; otherwise the whole
	 * sweep runs in the caller.
	 */
	private static boolean runthreaded = true; //Use threads to scan
	private List<IPv4Range> ip4RangeList = new ArrayList<IPv4Range>();
	public int totalAddressCount = 0;

	public void startIPScan(ScanSettings scanSettings) throws InterruptedException {
		runIPv4Scan();
	}

	public void addIPNet(String ipCIDR){
		addIPv4Net(ipCIDR);
	}
	
	public void addIPNet(String address, String mask){
		addIPv4Net(address,mask);
	}

	public void addIPRange(String startIP, String endIP){
		addIPv4Range(startIP, endIP);	
	}
	
	public void addIPRange(IPRange range){
		addIPv4Range((IPv4Range) range);
	}	
			
	
	public void addIPv4Net(String ipv4CIDR){
		IPv4Range range = new IPv4Range(ipv4CIDR, false);
		ip4RangeList.add(range);
	}
	
	
	public void addIPv4Net(String address, String mask){
		IPv4Range range = new IPv4Range(address,mask, false);
		ip4RangeList.add(range);
	}

	public void addIPv4Range(String startIPv4, String endIPv4){
		IPv4Range range = new IPv4Range(startIPv4, endIPv4);
		ip4RangeList.add(range);
	}
	
	public void addIPv4Range(IPv4Range range){
		ip4RangeList.add(range);
	}
	
	public void clearRanges(){
		ip4RangeList.clear();
	}
	

	/**
	 * Scan all ip ranges added
	 */
	private void runIPv4Scan() throws InterruptedException {

		// A new list per scan; callers must read foundDevices after startIPScan, because the
		// previous list is replaced here.
		foundDevices = new DeviceList();
		totalAddressCount = 0;
		boolean first = true;
		
		for (IPv4Range ipRange : ip4RangeList){
			ipRange.resetCurIp();
			// A negative remaining count marks an invalid range: it is logged and left out of the
			// total, and run() skips it the same way, so the latch size matches the countdowns.
			if (ipRange.getRemaining()<0){
				LogHandler.getHandler(LogManager.logger).logScan.warning( String.format(ThreadLocalizer.getRestLocalizer().invalidIpRange, ipRange.getStartIp().getAddress(), ipRange.getEndIp().getAddress()));
				continue;
			}
			
			//Calc Totals
			totalAddressCount += ipRange.getRemaining();
			
			//Info String
			if (first)
				LogHandler.getHandler(LogManager.logger).logScan.info( String.format(ThreadLocalizer.getRestLocalizer().startIP4Search, ipRange.getStartIp().getAddress(), ipRange.getEndIp().getAddress(), ipRange.getRemaining()));
			else
				LogHandler.getHandler(LogManager.logger).logScan.info( String.format(ThreadLocalizer.getRestLocalizer().andIP4Search, ipRange.getStartIp().getAddress(), ipRange.getEndIp().getAddress(), ipRange.getRemaining()));
			first = false;
		}

		//scale threads up
		if(totalAddressCount > 64000 && numberofThreads <2048){
			numberofThreads = 2048;
			loopTime = 20000;
		} else if(totalAddressCount > 32000 && numberofThreads <1024){
			numberofThreads = 1024;
			loopTime = 15000;
		} else if(totalAddressCount > 16000 && numberofThreads < 512) {
			numberofThreads = 512;
			loopTime = 10000;
		}

		//Total
		LogHandler.getHandler(LogManager.logger).logScan.info(String.format(ThreadLocalizer.getRestLocalizer().totalIP4Search, totalAddressCount,numberofThreads));

		//scale SNMPThreads;
		numberofSNMPThreads = ConfigManager.getCurrentConfig().getSnmpConfig().getNumberOfSnmpThreads();
		// SNMP threads come from the config, are raised to at least the ping thread count and
		// capped at 2000; for example config 100 with 2048 ping threads yields 2000.
		if (numberofThreads>numberofSNMPThreads)
			numberofSNMPThreads = numberofThreads;

		if (numberofSNMPThreads > 2000)
			numberofSNMPThreads = 2000;

		//Start Scan
		executor = (ThreadPoolExecutor) Executors.newFixedThreadPool(numberofThreads);
		// One count per counted address; each address is counted down exactly once, in run() when
		// skipped or in its worker's finally block.
		countDown = new CountDownLatch(totalAddressCount); 

		if (runthreaded){
			Thread thread = new Thread(this);
			thread.start();
		}else{
			run();
		}
	}
	
	public void waitFinished() throws InterruptedException {
		// Returns at once when no scan was started; otherwise waits for every address, then shuts
		// the pool down and allows up to 5000 ms for it to end.
		if (countDown == null)
			return;
		countDown.await();
		executor.shutdown();
		executor.awaitTermination(5000, TimeUnit.MILLISECONDS);
		LogHandler.getHandler(LogManager.logger).logScan.info(ThreadLocalizer.getRestLocalizer().endIP4Search);
		LogHandler.getHandler(LogManager.logger).logScan.info(ThreadLocalizer.getRestLocalizer().scanWaitTask);
		Thread.sleep(1);
	}
	
	/**
	 * Requires a started scan; stops the pool and forces the latch to zero so isFinished and
	 * waitFinished callers stop waiting.
	 */
	public void finish() throws InterruptedException {
		executor.shutdown();
		executor.awaitTermination(5000, TimeUnit.MILLISECONDS);
		while (countDown.getCount() > 0)
			countDown.countDown();
		LogHandler.getHandler(LogManager.logger).logScan.info(ThreadLocalizer.getRestLocalizer().abortIP4Search);
	}
	
	/**
	 * Reports finished before any scan, so polling loops end immediately.
	 */
	public boolean isFinished(){
		if (countDown == null)
			return true;
		return countDown.getCount() <= 0;
	}

	/**
	 * Scans all added ip ranges for connectivity
	 */
	@Override
	public void run() {
		for(IPv4Range ipIterator:ip4RangeList){
			// The range cursor is reset here as well, so the walk starts at the range's first
			// address whatever runIPv4Scan left.
			ipIterator.resetCurIp();
			if (ipIterator.getRemaining()<0)
				continue;

			InetAddress addr = ipIterator.getNextAddress();

			while (true)
			{
				//Scan IP till Range End is reached
				String lastSeq = addr.getHostAddress();
				
				boolean useAddr = true;
				if (addr.isLinkLocalAddress() && !RuntimeUtils.getInstance().useDevGUI){
					useAddr = false;
				}else {//Ignore broadcast and network address if network available
					Network network = NetworkManager.getInstance().getIPNetwork(addr);
					if (network != null){
						if (network.network.getBroadcastAddress().equals(lastSeq) || network.network.getNetworkAddress().equals(lastSeq))
							useAddr = false;
					}else if (lastSeq.endsWith(".0") || lastSeq.endsWith(".255")) //If no network is found use postfix
							useAddr = false;
				}

				if (useAddr == false){
					// Skipped addresses are counted down right away, since no worker will run for
					// them.
					countDown.countDown();
				}else {

					//Start a new thread
					worker w = new worker(addr, countDown, ThreadLocalizer.getRestLocalizer(), executor);

					executor.execute(w);

					// Throttles submission: with 254 threads it pauses 5000 ms once more than 508
					// tasks are queued, otherwise 1 ms between addresses.
					if (executor.getQueue().size() > numberofThreads * 2){
						try {
							Thread.sleep(5000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}else{
						try {
							Thread.sleep(1);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}

				//Get next Address
				if (null == (addr = ipIterator.getNextAddress()))
					break;
			}
			LogHandler.getHandler(LogManager.logger).logScan.info( String.format(ThreadLocalizer.getRestLocalizer().endIP4Range, ipIterator.getStartIp().getAddress(), ipIterator.getEndIp().getAddress()));
		}
	}
}
