/*
 * Example of the host server's part, not the host's code: reads flow records from a CSV file,
 * registers their exporters with NetFlowUtil, hands every record to the NDR dedup engine, shuts it
 * down, and prints what the module computed and stored.
 * Run: bash stubs/db/start-db.sh && mvn -q -B compile exec:java -Dexec.mainClass=com.adventnet.netflow.example.FlowFileExample -Dexec.args=stubs/example/flows.csv
 */
package com.adventnet.netflow.example;

import com.adventnet.ndr.api.NDRAPIUtil;
import com.adventnet.ndr.dedup.DedupEngine;
import com.adventnet.ndr.translator.Translator;
import com.adventnet.netflow.flow.packets.Flow;
import com.adventnet.netflow.flow.packets.FlowAddr;
import com.adventnet.netflow.flow.packets.V5_Flow;
import com.adventnet.netflow.flow.packets.V9_Flow;
import com.adventnet.netflow.flow.packets.ipfix.IPFIX_Flow;
import com.adventnet.netflow.flow.util.NetFlowUtil;
import com.adventnet.netflow.sflow.SFlowSample;

import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Set;
import java.util.TreeSet;

public final class FlowFileExample
{
	public static void main(String[] args) throws Exception
	{
		long startTime = System.currentTimeMillis() / 1000 * 1000;
		Set<Long> assets = new TreeSet<>();
		DedupEngine engine = DedupEngine.getInstance();
		engine.startDedupDumper();
		for(String line : Files.readAllLines(Path.of(args[0])))
		{
			if(line.isBlank() || line.startsWith("#"))
			{
				continue;
			}
			String[] f = line.split(",", -1);
			NetFlowUtil.ipVsId.putIfAbsent(f[1], (long) NetFlowUtil.ipVsId.size() + 1);
			Flow flow = toFlow(f, System.currentTimeMillis());
			assets.add(flow.getSrcAssetID());
			assets.add(flow.getDstAssetID());
			engine.deDuplicate(flow);
		}
		engine.shutdownDeDup();

		StringBuilder sb = new StringBuilder();
		Translator.getInstance().getLoggingValues(sb);
		System.out.print(sb);

		long endTime = System.currentTimeMillis();
		ArrayList<String> partitions = NDRAPIUtil.getActiveAssetRawPartitions(startTime, endTime);
		for(Long assetId : assets)
		{
			if(assetId < 0 || partitions == null)
			{
				continue;
			}
			for(String direction : new String[] {"OUT", "IN"})
			{
				LinkedList<Object> whereCrit = new LinkedList<>();
				String query = NDRAPIUtil.buildAssetConversationQuery(partitions, direction, whereCrit, assetId,
						new Timestamp(startTime), new Timestamp(endTime), 100, 1, null, null);
				for(ArrayList<String> row : NDRAPIUtil.getResult(query, NDRAPIUtil.ASSET_RAW_COL_COUNT, whereCrit))
				{
					HashMap<String, String> conv = NDRAPIUtil.getConvMapFromAssetRawResult(row);
					System.out.println("asset " + assetId + " " + direction + ": " + conv.get("SOURCE") + ":" + conv.get("SOURCE_PORT")
							+ " -> " + conv.get("DESTINATION") + ":" + conv.get("DESTINATION_PORT") + " " + conv.get("PROTOCOL")
							+ " " + conv.get("VOLUME") + " " + conv.get("PACKETS") + " packets, TCP flags [" + conv.get("TCP_FLAGS")
							+ "], DSCP " + conv.get("DSCP") + ", MAC " + conv.get("SOURCE_MAC") + " -> " + conv.get("DESTINATION_MAC"));
				}
			}
		}
	}

	// Columns: type,exporter,src,dst,sport,dport,proto,packets,octets,srcAsset,dstAsset,tos,tcpFlags,app,srcMac,dstMac
	private static Flow toFlow(String[] f, long now) throws Exception
	{
		long packets = Long.parseLong(f[7]);
		long octets = Long.parseLong(f[8]);
		Flow flow;
		if("SFLOW".equals(f[0]))
		{
			SFlowSample sFlow = new SFlowSample();
			sFlow.setPackets(packets);
			sFlow.setFlowVolume(octets);
			flow = sFlow;
		}
		else if("IPFIX".equals(f[0]))
		{
			IPFIX_Flow ipfixFlow = new IPFIX_Flow();
			ipfixFlow.setDPkts(packets);
			ipfixFlow.setDOctets(octets);
			ipfixFlow.setFlowStartTime(now - 60000);
			flow = ipfixFlow;
		}
		else
		{
			V5_Flow v5Flow = "V9".equals(f[0]) ? new V9_Flow() : new V5_Flow();
			v5Flow.setDPkts(packets);
			v5Flow.setDOctets(octets);
			v5Flow.setFlowStartTime(now - 60000);
			flow = v5Flow;
		}
		flow.setRouterIP(f[1]);
		flow.setSrcAddr(new FlowAddr(InetAddress.getByName(f[2]).getAddress()));
		flow.setDstAddr(new FlowAddr(InetAddress.getByName(f[3]).getAddress()));
		flow.setSrcPort(Long.parseLong(f[4]));
		flow.setDstPort(Long.parseLong(f[5]));
		flow.setProto(Integer.parseInt(f[6]));
		flow.setSrcAssetID(Long.parseLong(f[9]));
		flow.setDstAssetID(Long.parseLong(f[10]));
		flow.setTOS(Integer.parseInt(f[11]));
		flow.setTCPFlags(Integer.valueOf(f[12]));
		flow.setFlowAppID(Long.parseLong(f[13]));
		flow.setSrcMacAddress(f[14].isEmpty() ? null : f[14]);
		flow.setDstMacAddress(f[15].isEmpty() ? null : f[15]);
		flow.setFlowTime(now);
		return flow;
	}
}
