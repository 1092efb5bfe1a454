/*
 * Collapses repeated flow records from NetFlow v5, v9, IPFIX and sFlow into one FlowMeta per
 * 64-bit flow key, held in a Caffeine cache, and emits each merged record once it leaves that
 * cache. deDuplicate(Flow) picks a converter by packet type, and each converter unpacks fields
 * into the wide deDuplicate overload. That overload runs an atomic compute on the key to create,
 * merge or replace the entry. Expiry and size eviction (through the removal listener), replacement
 * (through a deferred snapshot) and the shutdown drain all end in handleUniqueFlow, which assigns
 * a UID, buffers, translates and forwards the record. FlowMeta objects are recycled through
 * processedQueue, with poolSize counting them. getInstance must run before any other call,
 * startDedupDumper starts the periodic scheduler, and shutdownDeDup ends all processing.
 */
package com.adventnet.ndr.dedup;

import com.adventnet.ndr.data.NDRFlow;
import com.adventnet.ndr.dedup.config.DedupConfig;
import com.adventnet.ndr.dedup.hash.FlowKeyHasher;
import com.adventnet.ndr.dedup.model.FlowMeta;
import com.adventnet.ndr.dedup.scheduler.DedupEvictScheduler;
import com.adventnet.ndr.dedup.store.AssetRawDataTableHandler;
import com.adventnet.ndr.dedup.store.DedupBuffer;
import com.adventnet.ndr.dedup.util.MacAddrUtil;
import com.adventnet.ndr.dedup.util.StringPoolUtil;
import com.adventnet.ndr.engine.NDRProcessor;
import com.adventnet.ndr.translator.Translator;
import com.adventnet.netflow.flow.packets.Flow;
import com.adventnet.netflow.flow.packets.V5_Flow;
import com.adventnet.netflow.flow.packets.V9_Flow;
import com.adventnet.netflow.flow.packets.ipfix.IPFIX_Flow;
import com.adventnet.netflow.flow.util.NetFlowUtil;
import com.adventnet.netflow.sflow.SFlowSample;
import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;
import com.github.benmanes.caffeine.cache.RemovalCause;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class DedupEngine
{
	/**
	 * The single engine; volatile so that other threads see the instance written by getInstance
	 * only in its fully built state.
	 */
	private static volatile DedupEngine instance = null;

	private static final Logger DEDUPLOGGER = Logger.getLogger("com.adventnet.ndr.dedup");

	/**
	 * Null until initializeDedupEngine runs; deDuplicate and getCacheEntryCount check for null
	 * before using it.
	 */
	private Cache<Long, FlowMeta> caffeineCache = null;

	/**
	 * Set only by shutdownDeDup and never cleared; volatile so ingest threads see it and stop
	 * adding entries.
	 */
	private volatile boolean isShutDown = false;

	/**
	 * Age limit, compared against an entry's collection time, beyond which a record from a
	 * different exporter replaces the cached entry instead of merging into it.
	 */
	private long ttlWindowMillis = 0;
	/**
	 * Cap enforced only by clearProcessedQueue; this default is overwritten from DedupConfig
	 * during initialization.
	 */
	private long poolMaxSize = 100000;

	/**
	 * Kept alongside the queue because ConcurrentLinkedQueue.size() walks every node; it is
	 * adjusted right after each offer or successful poll, so it can briefly differ from the real
	 * queue length.
	 */
	private final AtomicInteger poolSize = new AtomicInteger(0);
	/**
	 * Free list of FlowMeta objects, filled by recycleFlowMeta and drained by obtainFlowMeta and
	 * snapshotForEviction.
	 */
	private final ConcurrentLinkedQueue<FlowMeta> processedQueue = new ConcurrentLinkedQueue<>();

	private DedupBuffer dedupBuffer = null;
	private DedupEvictScheduler dedupEvictScheduler = null;
	private AssetRawDataTableHandler assetRawDataTableHandler = null;

	/**
	 * Caffeine runs its maintenance and removal-listener calls on this executor, so
	 * handleUniqueFlow runs here as well as on ingest threads.
	 */
	private ExecutorService caffeineCacheEvictionExecutor = null;

	public static DedupEngine getInstance()
	{
		// The check, lock and recheck create the engine only once, even when several threads call
		// this concurrently; it is published only once initialized.
		if(instance == null)
		{
			synchronized(DedupEngine.class)
			{
				if(instance == null)
				{
					DedupEngine engine = new DedupEngine();
					engine.initializeDedupEngine(DedupConfig.getInstance());
					instance = engine;
				}
			}
		}
		return instance;
	}

	private DedupEngine()
	{
	}

	private void initializeDedupEngine(DedupConfig config)
	{
		DEDUPLOGGER.log(Level.INFO, "Initializing Flow Dedup Framework with TTL(ms) : {0}", config.getTTLWindowMillis());

		ttlWindowMillis = config.getTTLWindowMillis();
		poolMaxSize = config.getPoolMaxSize();
		// Both threads are daemons so they do not keep the JVM alive, and both carry the same
		// name.
		caffeineCacheEvictionExecutor = Executors.newFixedThreadPool(2, r -> {
			Thread t = new Thread(r, "Caffeine-EvictionExecutor");
			t.setDaemon(true);
			return t;
		});
		// Size eviction can emit an entry before its TTL is reached; the per-entry lifetime comes
		// from DedupExpiryPolicy, built with the same TTL.
		caffeineCache = Caffeine.newBuilder()
				.maximumSize(config.getCacheMaxLimit())
				.expireAfter(new DedupExpiryPolicy(config.getTTLWindowMillis()))
				.executor(caffeineCacheEvictionExecutor)
				.removalListener((key, flowMeta, cause) -> {
					//Only expired or size-evicted entries are emitted as unique flows
					if(flowMeta != null && (cause == RemovalCause.EXPIRED || cause == RemovalCause.SIZE))
					{
						handleUniqueFlow(flowMeta);
					}
				})
				.build();

		dedupBuffer = DedupBuffer.getInstance();
		assetRawDataTableHandler = AssetRawDataTableHandler.getInstance();
	}

	/**
	 * Drops the flow without notice after shutdown, when neither asset ID is non-negative, or when
	 * the flow is none of the four handled types; the boolean from the overload is discarded.
	 */
	public void deDuplicate(Flow flow)
	{
		if(isShutDown)
		{
			return;
		}

		//Skip flows where neither endpoint is a known asset
		if(flow.getSrcAssetID() < 0 && flow.getDstAssetID() < 0)
		{
			return;
		}

		if(flow instanceof V9_Flow)
		{
			deDuplicateV9Flow((V9_Flow) flow);
		}
		else if(flow instanceof IPFIX_Flow)
		{
			deDuplicateIPFIXFlow((IPFIX_Flow) flow);
		}
		else if(flow instanceof V5_Flow)
		{
			deDuplicateV5Flow((V5_Flow) flow);
		}
		else if(flow instanceof SFlowSample)
		{
			deDuplicateSFlow((SFlowSample) flow);
		}
	}

	/**
	 * The converters narrow the fields with casts, so a value beyond the range of short or byte
	 * wraps instead of failing.
	 */
	private void deDuplicateV9Flow(V9_Flow v9Flow)
	{
		deDuplicate(v9Flow.getSrcAddr().getBytes(), v9Flow.getDstAddr().getBytes(), (int) v9Flow.getSrcPort(), (int) v9Flow.getDstPort(), 
				(short) (int) v9Flow.getProto(), v9Flow.getFlowAppID(), v9Flow.getDPkts().longValue(), v9Flow.getDOctets().longValue(), 
				v9Flow.getRouterIP(), v9Flow.getSrcASID(), v9Flow.getDstASID(),  v9Flow.getTCPFlags().shortValue(), (short) (int) v9Flow.getTOS(), 
				v9Flow.getNBARAppId(), v9Flow.getFlowStartTime(), v9Flow.getFlowTime(), v9Flow.getSrcAssetID(), v9Flow.getDstAssetID(),
				(short) (int) v9Flow.getSrcMask(), (short) (int) v9Flow.getDstMask(), (byte) (int) v9Flow.getsrcResolvedBy(), (byte) (int) v9Flow.getDstResolvedBy(),
				v9Flow.getSrcCloud(), v9Flow.getDstCloud(), v9Flow.getSrcCloudCategory(), v9Flow.getDstCloudCategory(), 
				v9Flow.getSrcMacAddress(), v9Flow.getDstMacAddress());
	}

	private void deDuplicateIPFIXFlow(IPFIX_Flow ipfixFlow)
	{
		deDuplicate(ipfixFlow.getSrcAddr().getBytes(), ipfixFlow.getDstAddr().getBytes(), (int) ipfixFlow.getSrcPort(), (int) ipfixFlow.getDstPort(), 
				(short) (int) ipfixFlow.getProto(), ipfixFlow.getFlowAppID(), ipfixFlow.getDPkts(), ipfixFlow.getDOctets(), 
				ipfixFlow.getRouterIP(), ipfixFlow.getSrcASID(), ipfixFlow.getDstASID(),  ipfixFlow.getTCPFlags().shortValue(), (short) (int) ipfixFlow.getTOS(), 
				ipfixFlow.getNBARAppId(), ipfixFlow.getFlowStartTime(), ipfixFlow.getFlowTime(), ipfixFlow.getSrcAssetID(), ipfixFlow.getDstAssetID(),
				(short) (int) ipfixFlow.getSrcMask(), (short) (int) ipfixFlow.getDstMask(), (byte) (int) ipfixFlow.getsrcResolvedBy(), (byte) (int) ipfixFlow.getDstResolvedBy(),
				ipfixFlow.getSrcCloud(), ipfixFlow.getDstCloud(), ipfixFlow.getSrcCloudCategory(), ipfixFlow.getDstCloudCategory(), 
				ipfixFlow.getSrcMacAddress(), ipfixFlow.getDstMacAddress());
	}

	private void deDuplicateV5Flow(V5_Flow v5Flow)
	{
		// NetFlow v5 has no NBAR application ID here, so -1 is passed.
		deDuplicate(v5Flow.getSrcAddr().getBytes(), v5Flow.getDstAddr().getBytes(), (int) v5Flow.getSrcPort(), (int) v5Flow.getDstPort(), 
				(short) (int) v5Flow.getProto(), v5Flow.getFlowAppID(), v5Flow.getDPkts().longValue(), v5Flow.getDOctets().longValue(), 
				v5Flow.getRouterIP(), v5Flow.getSrcASID(), v5Flow.getDstASID(),  v5Flow.getTCPFlags().shortValue(), (short) (int) v5Flow.getTOS(), 
				-1L, v5Flow.getFlowStartTime(), v5Flow.getFlowTime(), v5Flow.getSrcAssetID(), v5Flow.getDstAssetID(),
				(short) (int) v5Flow.getSrcMask(), (short) (int) v5Flow.getDstMask(), (byte) (int) v5Flow.getsrcResolvedBy(), (byte) (int) v5Flow.getDstResolvedBy(),
				v5Flow.getSrcCloud(), v5Flow.getDstCloud(), v5Flow.getSrcCloudCategory(), v5Flow.getDstCloudCategory(), 
				v5Flow.getSrcMacAddress(), v5Flow.getDstMacAddress());
	}

	private void deDuplicateSFlow(SFlowSample sFlow)
	{
		// sFlow samples give a single time, which is used as both the start and the end time.
		deDuplicate(sFlow.getSrcAddr().getBytes(), sFlow.getDstAddr().getBytes(), (int) sFlow.getSrcPort(), (int) sFlow.getDstPort(), 
				(short) (int) sFlow.getProto(), sFlow.getFlowAppID(), sFlow.getPackets(), sFlow.getFlowVolume().longValue(), 
				sFlow.getRouterIP(), sFlow.getSrcAS(), sFlow.getDstAS(),  sFlow.getTCPFlags().shortValue(), (short) (int) sFlow.getTOS(), 
				-1L, sFlow.getFlowTime(), sFlow.getFlowTime(), sFlow.getSrcAssetID(), sFlow.getDstAssetID(),
				(short) (int) sFlow.getSrcMask(), (short) (int) sFlow.getDstMask(), (byte) (int) sFlow.getsrcResolvedBy(), (byte) (int) sFlow.getDstResolvedBy(),
				sFlow.getSrcCloud(), sFlow.getDstCloud(), sFlow.getSrcCloudCategory(), sFlow.getDstCloudCategory(), 
				sFlow.getSrcMacAddress(), sFlow.getDstMacAddress());
	}

	/**
	 * Returns true when a record with the same key was already cached and has been merged into it;
	 * returns false when a new entry is created or when the record is dropped because of shutdown,
	 * a null cache or an unknown exporter.
	 */
	public boolean deDuplicate(byte[] srcAddr, byte[] dstAddr, int srcPort, int dstPort, short protocol, long appId, long packets,  
			long octets, String exporter, long srcAS, long dstAS, short tcpFlags, short tos, long nbarAppID, long flowStartTime, 
			long flowEndTime, long srcAssetId, long dstAssetId, short srcMask, short dstMask, byte srcResolvedBy, byte dstResolvedBy,
			String srcCloud, String dstCloud, String srcCloudCategory, String dstCloudCategory, String src_mac_addr, String dst_mac_addr)
	{
		if(caffeineCache == null || isShutDown)
		{
			return false;
		}

		// The exporter IP must already be registered in NetFlowUtil.ipVsId; an unregistered
		// exporter's records are dropped.
		Long routerIdObj = NetFlowUtil.ipVsId.get(exporter);
		if(routerIdObj == null)
		{
			return false;
		}
		final long routerId = routerIdObj;
		// Interning and MAC parsing happen before compute, because the compute lambda runs while
		// other writers to the same key are held back.
		final String pooledSrcCloud = StringPoolUtil.getInstance().intern(srcCloud);
		final String pooledDstCloud = StringPoolUtil.getInstance().intern(dstCloud);
		final String pooledSrcCloudCategory = StringPoolUtil.getInstance().intern(srcCloudCategory);
		final String pooledDstCloudCategory = StringPoolUtil.getInstance().intern(dstCloudCategory);

		// The parsed MAC is a long, and the fill-only merge treats -1 as an absent MAC.
		final long parsedSrcMac = MacAddrUtil.parseMac(src_mac_addr);
		final long parsedDstMac = MacAddrUtil.parseMac(dst_mac_addr);

		// Only the addresses, ports and protocol form the key, so records that differ in any other
		// field still collide and merge.
		final long cacheKey = FlowKeyHasher.canonicalize(srcAddr, dstAddr, srcPort, dstPort, protocol);

		// One-element arrays let the lambda hand results back, since the local variables it
		// captures must be effectively final.
		final boolean[] duplicateResult = new boolean[1];

		//Snapshot of a replaced entry, emitted after compute() returns
		final FlowMeta[] deferredFlow = new FlowMeta[1];

		caffeineCache.asMap().compute(cacheKey, (k, flowMeta) -> {

			if(flowMeta != null)
			{

				// Same exporter: the cached values are snapshotted for emission, then every field
				// is overwritten by the new record and the collection time is reset to now.
				if(routerId == flowMeta.getRouterId())
				{
					// A copy is emitted because the cached object stays in the map and is changed
					// on the next lines; emitting it directly would publish the new values instead
					// of the old ones.
					deferredFlow[0] = snapshotForEviction(flowMeta);

					replaceValuesInFlowMeta(flowMeta, packets, octets, getCurrentTimeMillis(),
							flowStartTime, flowEndTime);
					replaceAdditionalFieldsInFlowMeta(flowMeta, srcAS, dstAS, tcpFlags, tos, 
							nbarAppID, srcMask, dstMask, srcResolvedBy, dstResolvedBy, 
							pooledSrcCloud, pooledDstCloud, pooledSrcCloudCategory, 
							pooledDstCloudCategory, parsedSrcMac, parsedDstMac);
				}
				else
				{
					long exportTime = getCurrentTimeMillis();

					// Example with a TTL of 60000: collection 100000 and now 161000 gives 61000 >
					// 60000, so the entry is replaced; at now 160000 the difference is 60000,
					// which is not greater, so the record is merged.
					if(exportTime - flowMeta.getCollectionTime() > ttlWindowMillis)
					{
						deferredFlow[0] = snapshotForEviction(flowMeta);

						// Moving the entry to the new exporter sends that exporter's later records
						// down the same-exporter path.
						flowMeta.setRouterId(routerId);
						replaceValuesInFlowMeta(flowMeta, packets, octets, exportTime,
								flowStartTime, flowEndTime);
						replaceAdditionalFieldsInFlowMeta(flowMeta, srcAS, dstAS, tcpFlags, tos, 
								nbarAppID, srcMask, dstMask, srcResolvedBy, dstResolvedBy, 
								pooledSrcCloud, pooledDstCloud, pooledSrcCloudCategory, 
								pooledDstCloudCategory, parsedSrcMac, parsedDstMac);
					}
					else
					{
						// Within the window, counters are merged by maximum, not summed, and
						// neither the collection time nor the router changes.
						updateMaxValuesInFlowMeta(flowMeta, packets, octets, 
								flowStartTime, flowEndTime);
						updateAdditionalFieldsInFlowMeta(flowMeta, srcAS, dstAS, tcpFlags, tos, 
								nbarAppID, srcMask, dstMask, srcResolvedBy, dstResolvedBy, 
								pooledSrcCloud, pooledDstCloud, pooledSrcCloudCategory, 
								pooledDstCloudCategory, parsedSrcMac, parsedDstMac);
					}
				}

				duplicateResult[0] = true;
				return flowMeta;
			}
			else
			{
				duplicateResult[0] = false;
				// A new key creates no snapshot; the entry is emitted only when it later leaves
				// the cache.
				return obtainFlowMeta(srcAddr, dstAddr, srcPort, dstPort, protocol, appId, packets,
						octets, getCurrentTimeMillis(), flowStartTime, flowEndTime, srcAS, dstAS, 
						tcpFlags, tos, nbarAppID, routerId, srcAssetId, dstAssetId, srcMask, 
						dstMask, srcResolvedBy, dstResolvedBy, pooledSrcCloud, pooledDstCloud, 
						pooledSrcCloudCategory, pooledDstCloudCategory, parsedSrcMac, 
						parsedDstMac);
			}
		});

		// The snapshot is emitted only after compute returns, so translation and downstream
		// processing run outside the per-key lock.
		if(deferredFlow[0] != null)
		{
			handleUniqueFlow(deferredFlow[0]);
		}

		return duplicateResult[0];
	}

	public Cache<Long, FlowMeta> getCache()
	{
		return caffeineCache;
	}

	public long getCacheEntryCount()
	{
		if(caffeineCache == null)
		{
			return 0L;
		}
		// cleanUp first applies pending expirations, which may emit entries through the listener,
		// so the estimate leaves out expired entries.
		caffeineCache.cleanUp();
		return caffeineCache.estimatedSize();
	}

	/**
	 * Must follow getInstance; the scheduler receives both the cache and this engine.
	 */
	public void startDedupDumper()
	{
		dedupEvictScheduler = new DedupEvictScheduler(caffeineCache, this);
		dedupEvictScheduler.start();
	}

	private FlowMeta obtainFlowMeta(byte[] srcAddr, byte[] dstAddr, int srcPort, int dstPort, 
			short protocol, long appId, long packets, long octets, long collectionTime, 
			long flowStartTime, long flowEndTime, long srcAS, long dstAS, short tcpFlags, 
			short tos, long nbarAppID, long routerId, long srcAssetId, long dstAssetId, 
			short srcMask, short dstMask, byte srcResolvedBy, byte dstResolvedBy,
			String srcCloud, String dstCloud, String srcCloudCategory,
			String dstCloudCategory, long srcMac, long dstMac)
	{
		// A pooled object carries stale fields until reset overwrites them with the values passed
		// here.
		FlowMeta fm = processedQueue.poll();
		if(fm != null)
		{
			poolSize.decrementAndGet();
		}
		else
		{
			fm = new FlowMeta();
		}

		fm.reset(srcAddr, dstAddr, srcPort, dstPort, protocol, appId, packets, octets, collectionTime, 
				flowStartTime, flowEndTime, srcAS, dstAS, tcpFlags, tos, nbarAppID, routerId, 
				srcAssetId, dstAssetId, srcMask, dstMask, srcResolvedBy, dstResolvedBy, 
				srcCloud, dstCloud, srcCloudCategory, dstCloudCategory, srcMac, dstMac);

		return fm;
	}

	/**
	 * The caller must stop using the object after this call, because another thread may take it
	 * from the pool at once; the pool grows without limit until clearProcessedQueue trims it.
	 */
	public void recycleFlowMeta(FlowMeta flowMeta)
	{
		processedQueue.offer(flowMeta);
		poolSize.incrementAndGet();
	}

	private FlowMeta snapshotForEviction(FlowMeta source)
	{
		FlowMeta snapshot = processedQueue.poll();
		if(snapshot != null)
		{
			poolSize.decrementAndGet();
		}
		else
		{
			snapshot = new FlowMeta();
		}

		// copyFrom fills the snapshot from the live entry, so it keeps the values as they were at
		// this moment.
		snapshot.copyFrom(source);
		return snapshot;
	}

	public void clearProcessedQueue()
	{
		int currentPoolSize = poolSize.get();

		DEDUPLOGGER.log(Level.INFO, "FlowMeta ProcessedQueue pool size: {0}", currentPoolSize);

		// Example: a pool of 100250 with a max of 100000 gives 250 polls; a poll that finds the
		// queue empty still uses up one iteration.
		long excess = currentPoolSize - poolMaxSize;
		while(excess > 0)
		{
			if(processedQueue.poll() != null)
			{
				poolSize.decrementAndGet();
			}
			excess--;
		}
	}

	/**
	 * Used by both replacement paths; it overwrites unconditionally, including the collection
	 * time.
	 */
	private void replaceValuesInFlowMeta(FlowMeta flowMeta, long packets, long octets, long collectionTime, 
			long flowStartTime, long flowEndTime)
	{
		flowMeta.setCollectionTime(collectionTime);
		flowMeta.setPackets(packets);
		flowMeta.setOctets(octets);
		flowMeta.setFlowStartTime(flowStartTime);
		flowMeta.setFlowEndTime(flowEndTime);
	}

	/**
	 * Packets and octets are compared separately, and the start and end times follow only the
	 * octet winner; cached 10 packets and 1500 octets merged with 8 and 2000 keeps 10 packets but
	 * takes 2000 octets and the new times.
	 */
	private void updateMaxValuesInFlowMeta(FlowMeta flowMeta, long packets, long octets, 
			long flowStartTime, long flowEndTime)
	{
		if(packets > flowMeta.getPackets())
		{
			flowMeta.setPackets(packets);
		}
		if(octets > flowMeta.getOctets())
		{
			flowMeta.setOctets(octets);
			flowMeta.setFlowStartTime(flowStartTime);
			flowMeta.setFlowEndTime(flowEndTime);
		}
	}

	private void replaceAdditionalFieldsInFlowMeta(FlowMeta flowMeta, long srcAS, long dstAS, 
			short tcpFlags, short tos, long nbarAppID, short srcMask, short dstMask, 
			byte srcResolvedBy, byte dstResolvedBy, String srcCloud, String dstCloud, 
			String srcCloudCategory, String dstCloudCategory, long srcMac, long dstMac)
	{
		flowMeta.setSrcAS(srcAS);
		flowMeta.setDstAS(dstAS);
		flowMeta.setTcpFlags(tcpFlags);
		flowMeta.setTos(tos);
		flowMeta.setNbarAppID(nbarAppID);
		flowMeta.setSrcMask(srcMask);
		flowMeta.setDstMask(dstMask);
		flowMeta.setSrcResolvedBy(srcResolvedBy);
		flowMeta.setDstResolvedBy(dstResolvedBy);
		flowMeta.setSrcCloud(srcCloud);
		flowMeta.setDstCloud(dstCloud);
		flowMeta.setSrcCloudCategory(srcCloudCategory);
		flowMeta.setDstCloudCategory(dstCloudCategory);
		flowMeta.setSrcMac(srcMac);
		flowMeta.setDstMac(dstMac);
	}

	/**
	 * Fill-only merge: a field is set only when the cached value is absent (below 1, null, or -1
	 * for MACs) and the new value is present, so the first non-empty value is kept.
	 */
	private void updateAdditionalFieldsInFlowMeta(FlowMeta flowMeta, long srcAS, long dstAS, 
			short tcpFlags, short tos, long nbarAppID, short srcMask, short dstMask, 
			byte srcResolvedBy, byte dstResolvedBy, String srcCloud, String dstCloud, 
			String srcCloudCategory, String dstCloudCategory, long srcMac, long dstMac)
	{
		if(flowMeta.getSrcAS() < 1 && srcAS > 0)
		{
			flowMeta.setSrcAS(srcAS);
		}
		if(flowMeta.getDstAS() < 1 && dstAS > 0)
		{
			flowMeta.setDstAS(dstAS);
		}
		if(flowMeta.getTcpFlags() < 1 && tcpFlags > 0)
		{
			flowMeta.setTcpFlags(tcpFlags);
		}
		if(flowMeta.getTos() < 1 && tos > 0)
		{
			flowMeta.setTos(tos);
		}
		if(flowMeta.getNbarAppID() < 1 && nbarAppID > 0)
		{
			flowMeta.setNbarAppID(nbarAppID);
		}
		if(flowMeta.getSrcMask() < 1 && srcMask > 0)
		{
			flowMeta.setSrcMask(srcMask);
		}
		if(flowMeta.getDstMask() < 1 && dstMask > 0)
		{
			flowMeta.setDstMask(dstMask);
		}
		if(flowMeta.getSrcResolvedBy() < 1 && srcResolvedBy > 0)
		{
			flowMeta.setSrcResolvedBy(srcResolvedBy);
		}
		if(flowMeta.getDstResolvedBy() < 1 && dstResolvedBy > 0)
		{
			flowMeta.setDstResolvedBy(dstResolvedBy);
		}
		if(flowMeta.getSrcCloud() == null && srcCloud != null)
		{
			flowMeta.setSrcCloud(srcCloud);
		}
		if(flowMeta.getDstCloud() == null && dstCloud != null)
		{
			flowMeta.setDstCloud(dstCloud);
		}
		if(flowMeta.getSrcCloudCategory() == null && srcCloudCategory != null)
		{
			flowMeta.setSrcCloudCategory(srcCloudCategory);
		}
		if(flowMeta.getDstCloudCategory() == null && dstCloudCategory != null)
		{
			flowMeta.setDstCloudCategory(dstCloudCategory);
		}
		if(flowMeta.getSrcMac() == -1 && srcMac != -1)
		{
			flowMeta.setSrcMac(srcMac);
		}
		if(flowMeta.getDstMac() == -1 && dstMac != -1)
		{
			flowMeta.setDstMac(dstMac);
		}
	}

	//Current time truncated to whole seconds
	private long getCurrentTimeMillis()
	{
		// Example: 12345678 becomes 12345000, so collection times are compared in whole seconds
		// and the TTL test can be off by up to one second.
		return ((System.currentTimeMillis()/1000)*1000);
	}

	private void handleUniqueFlow(FlowMeta flowMeta)
	{
		// One UID serves both the buffered row and the translated record, so the two stay linked.
		long uid = assetRawDataTableHandler.nextUID();
		dedupBuffer.appendFlow(flowMeta, uid);

		NDRFlow ndrFlow = Translator.getInstance().translate(flowMeta, uid);

		// Recycling must follow translate, which still reads the object, and nothing may touch the
		// object afterward.
		recycleFlowMeta(flowMeta);

		NDRProcessor.getInstance().processRecord(ndrFlow);

	}

	/**
	 * The steps run in order: block new records, stop the scheduler, emit expired entries, drain
	 * the live ones, stop the listener executor, flush the buffer, then save the UID state.
	 */
	public void shutdownDeDup()
	{
		DEDUPLOGGER.log(Level.INFO, "Shutting down Flow Dedup Framework");
		// Set first, so both deDuplicate overloads reject new records while the drain is running.
		isShutDown = true;

		if(dedupEvictScheduler != null)
		{
			dedupEvictScheduler.stop();
		}

		// Applies pending expirations first, so those entries are emitted through the removal
		// listener. The loop below then starts with entries that have not expired yet.
		caffeineCache.cleanUp();

		long drainedCount = 0;
		// Each entry is taken out of the map before it is emitted, as EXPLICIT, which the removal
		// listener ignores. An entry whose TTL passes meanwhile comes back null and leaves once,
		// through the listener, so no flow is emitted twice.
		for(Long key : caffeineCache.asMap().keySet())
		{
			// remove returns null for an entry that has already been removed, for example one that
			// expired and was emitted by the listener.
			FlowMeta flowMeta = caffeineCache.asMap().remove(key);
			if(flowMeta != null)
			{
				handleUniqueFlow(flowMeta);
				drainedCount++;
			}
		}
		DEDUPLOGGER.log(Level.INFO, "Drained {0} non-expired entries from CaffeineCache into DedupBuffer", drainedCount);

		// Any entry still left is removed as EXPLICIT, which the removal listener ignores.
		caffeineCache.invalidateAll();
		caffeineCache.cleanUp();

		if(caffeineCacheEvictionExecutor != null)
		{
			// shutdown lets queued listener tasks finish, so their flows reach the buffer before
			// the flush below.
			caffeineCacheEvictionExecutor.shutdown();
			try
			{
				if(!caffeineCacheEvictionExecutor.awaitTermination(10, TimeUnit.SECONDS))
				{
					DEDUPLOGGER.log(Level.WARNING, "CaffeineCacheEvictionExecutor did not terminate within 10s, forcing shutdown");
					caffeineCacheEvictionExecutor.shutdownNow();
				}
			}
			catch(InterruptedException e)
			{
				caffeineCacheEvictionExecutor.shutdownNow();
				// Restores the interrupt status that awaitTermination cleared, so callers can
				// still see it.
				Thread.currentThread().interrupt();
			}
		}

		// Runs only after every emission path has finished appending to the buffer.
		dedupBuffer.flushRemaining(true);

		// Runs last, after the final UID has been taken by nextUID.
		assetRawDataTableHandler.updateAssetRawUIDInNDRSystemProperties();

		DEDUPLOGGER.log(Level.INFO, "Flow Dedup Framework shutdown complete");
	}
}
