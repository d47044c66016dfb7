/*
 * Builds a fixed 1128-byte array one position at a time, using only a 32-bit SHA-1 prefix to
 * decide each byte. sha1_32 hashes a whole array and packs the first four digest bytes into a
 * big-endian int. findSeedBytes owns one zero-filled buffer and works through it in order. For
 * each index it writes candidate values and calls sha1_32 after each write, stopping once the
 * result equals the constant for that index. Every check covers all 1128 bytes, so each step
 * depends on the final bytes of all earlier steps and on the later positions still being zero. The
 * steps must therefore run in the written order; the class keeps no state between calls.
 */
package cn.galvivo.modules.av.model.bean;

import java.security.MessageDigest;

/**
 * Has only static methods and no fields, so both methods are called without an instance and share
 * nothing between calls except the array passed from one to the other.
 */
public class authpack {
	/**
	 * Hashes the entire array rather than a slice and returns the first four digest bytes as one
	 * signed int. For example, digest bytes 0x12 0x34 0x56 0x78 give 0x12345678, which is
	 * 305419896. Any exception while getting or running the digest becomes 0, so a caller can't
	 * tell a failed hash from a real prefix of 0.
	 */
	static public int sha1_32(byte[] keybytes)
	{
		// Lookup, update and digest share one try block, so a failure in any of the three ends in
		// the same catch and gives the same 0.
		try {
			// A new MessageDigest is obtained on every call, so calls share no digest state.
			// "SHA1" is resolved through the installed security providers, where the standard JDK
			// maps it to SHA-1. The price is one provider lookup per call, and findSeedBytes makes
			// one call for each candidate byte it tries.
			MessageDigest md = MessageDigest.getInstance("SHA1");
			// Every byte of the array is fed in, so a change at any index, including the zero tail
			// that findSeedBytes has not reached yet, changes the result.
			md.update(keybytes);
			// digest() finishes the hash and returns 20 bytes for SHA-1. Only indices 0 to 3 are
			// read next; the other 16 bytes are dropped, which is why a match in findSeedBytes
			// means only that the first 32 bits agree.
			byte result[]= md.digest();
			// Each byte is masked with 0xff before shifting so its sign is not extended. Without
			// the mask, a byte of -1 would become 0xFFFFFFFF and the OR would set all 32 bits.
			// With a first byte of 0x80, stored as -128, the result is 0x80000000, which is
			// Integer.MIN_VALUE. That is why many constants in findSeedBytes are negative.
			return (result[0]&0xff)<<24 | (result[1]&0xff)<<16 | (result[2]&0xff)<<8 | (result[3]&0xff)<<0;
		} catch (Exception e){
			// 0 is the failure value. While hashing fails, a loop in findSeedBytes whose constant
			// is not 0 cannot break, so its byte ends at the last value of its range.
			return 0;
		}
	}
	// Rebuilds the buffer byte by byte: each byte is searched within a range until the
	// first four SHA-1 bytes of the whole buffer match the expected value.
	static public byte[] findSeedBytes()
	{
		// One counter is declared once and reused by every step. After a loop it holds either the
		// matching value or the range end, but nothing reads it afterwards; only the array carries
		// results from one step to the next.
		int i;
		// The length 1128 is part of every hash. Each step digests all 1128 bytes, so any other
		// length changes every result and breaks the match against each constant. Java zero-fills
		// new arrays, and those zeros at positions not yet reached are part of each expected
		// value.
		byte keybytes[]=new byte[1128];
		// The step for index 0 tries 31 through 44, which is 14 values. Every step has this shape:
		// a half-open range [start, end), a write into one fixed index, and a stop at the first
		// value whose hash equals that step's constant.
		for (i=31;i<45;i++) {
			// The byte cast leaves each value unchanged because every range here stays within -128
			// to 127. The write goes into the shared buffer itself, which is what lets the next
			// step's hash include this byte.
			keybytes[0]=(byte)i;
			// On a match the loop breaks and the byte keeps the matching value. Without a match
			// the loop runs out and the byte keeps the last value written, here 44. Later steps
			// then carry on with that value in place, because nothing checks whether a break
			// happened.
			if (authpack.sha1_32(keybytes)==-985206482) break;
		}
		// Index 1 tries 42 through 62, which is 21 values. The hash at this step covers index 0 as
		// it ended, the candidate at index 1, and 1126 zero bytes at indices 2 to 1127. A
		// different byte left at index 0 would change every hash compared here.
		for (i=42;i<63;i++) {
			keybytes[1]=(byte)i;
			if (authpack.sha1_32(keybytes)==587272860) break;
		}
		// Index 2 tries 76 through 95, which is 20 values; with no match, 95 is left in place.
		// Each candidate costs one full digest of 1128 bytes, so this step hashes at most 20 ×
		// 1128 = 22560 bytes.
		for (i=76;i<96;i++) {
			keybytes[2]=(byte)i;
			if (authpack.sha1_32(keybytes)==2019767390) break;
		}
		// Index 3 tries -84 through -62, which is 23 values. Read as unsigned bytes these are 172
		// through 194, because a negative byte b stands for b + 256 in the digest input. SHA-1
		// sees only those bit patterns, so the signed form is just how Java stores them.
		for (i=-84;i<-61;i++) {
			keybytes[3]=(byte)i;
			if (authpack.sha1_32(keybytes)==181302409) break;
		}
		// Index 4 starts at -128, the lowest byte value, and tries up to -118, which is 11 values
		// and 128 through 138 unsigned. An int below -128 would wrap under the byte cast, but no
		// range here goes below it.
		for (i=-128;i<-117;i++) {
			keybytes[4]=(byte)i;
			if (authpack.sha1_32(keybytes)==838825147) break;
		}
		for (i=-49;i<-36;i++) {
			keybytes[5]=(byte)i;
			if (authpack.sha1_32(keybytes)==558640408) break;
		}
		for (i=4;i<17;i++) {
			keybytes[6]=(byte)i;
			if (authpack.sha1_32(keybytes)==-1687041055) break;
		}
		for (i=-48;i<-28;i++) {
			keybytes[7]=(byte)i;
			if (authpack.sha1_32(keybytes)==-1197829408) break;
		}
		for (i=-126;i<-100;i++) {
			keybytes[8]=(byte)i;
			if (authpack.sha1_32(keybytes)==-172581012) break;
		}
		for (i=37;i<57;i++) {
			keybytes[9]=(byte)i;
			if (authpack.sha1_32(keybytes)==-1262425335) break;
		}
		// Index 10 tries only -128 through -124, which is 5 values. A narrow range means few
		// digests for this step, and with no match the byte is left at -124.
		for (i=-128;i<-123;i++) {
			keybytes[10]=(byte)i;
			if (authpack.sha1_32(keybytes)==1933915881) break;
		}
		for (i=47;i<58;i++) {
			keybytes[11]=(byte)i;
			if (authpack.sha1_32(keybytes)==1942848312) break;
		}
		for (i=63;i<69;i++) {
			keybytes[12]=(byte)i;
			if (authpack.sha1_32(keybytes)==-12745819) break;
		}
		for (i=50;i<60;i++) {
			keybytes[13]=(byte)i;
			if (authpack.sha1_32(keybytes)==-305628701) break;
		}
		for (i=-36;i<-29;i++) {
			keybytes[14]=(byte)i;
			if (authpack.sha1_32(keybytes)==1654290236) break;
		}
		for (i=-106;i<-98;i++) {
			keybytes[15]=(byte)i;
			if (authpack.sha1_32(keybytes)==105708251) break;
		}
		for (i=-82;i<-68;i++) {
			keybytes[16]=(byte)i;
			if (authpack.sha1_32(keybytes)==1395980198) break;
		}
		for (i=37;i<60;i++) {
			keybytes[17]=(byte)i;
			if (authpack.sha1_32(keybytes)==122947914) break;
		}
		// Index 18 has a two-value range, 30 and 31. The first write already changes the hash from
		// the all-zero state at this index, since 30 is not 0, so both candidates are genuine
		// changes to the buffer.
		for (i=30;i<32;i++) {
			keybytes[18]=(byte)i;
			if (authpack.sha1_32(keybytes)==184220690) break;
		}
		for (i=83;i<100;i++) {
			keybytes[19]=(byte)i;
			if (authpack.sha1_32(keybytes)==-191547432) break;
		}
		for (i=-66;i<-50;i++) {
			keybytes[20]=(byte)i;
			if (authpack.sha1_32(keybytes)==-1896203586) break;
		}
		for (i=-47;i<-35;i++) {
			keybytes[21]=(byte)i;
			if (authpack.sha1_32(keybytes)==-1867147378) break;
		}
		for (i=-83;i<-55;i++) {
			keybytes[22]=(byte)i;
			if (authpack.sha1_32(keybytes)==-798816399) break;
		}
		// Index 23 tries 106 through 127, which is 22 values. The bound 128 is exclusive, so the
		// loop stops at 127, the largest value a Java byte holds, and no wrap to -128 can occur.
		for (i=106;i<128;i++) {
			keybytes[23]=(byte)i;
			if (authpack.sha1_32(keybytes)==-1393347299) break;
		}
		for (i=-107;i<-84;i++) {
			keybytes[24]=(byte)i;
			if (authpack.sha1_32(keybytes)==-1223437253) break;
		}
		for (i=13;i<37;i++) {
			keybytes[25]=(byte)i;
			if (authpack.sha1_32(keybytes)==869665458) break;
		}
		for (i=58;i<73;i++) {
			keybytes[26]=(byte)i;
			if (authpack.sha1_32(keybytes)==76404032) break;
		}
		for (i=101;i<126;i++) {
			keybytes[27]=(byte)i;
			if (authpack.sha1_32(keybytes)==-1838558861) break;
		}
		for (i=18;i<27;i++) {
			keybytes[28]=(byte)i;
			if (authpack.sha1_32(keybytes)==2046722671) break;
		}
		for (i=-103;i<-92;i++) {
			keybytes[29]=(byte)i;
			if (authpack.sha1_32(keybytes)==302591456) break;
		}
		for (i=-49;i<-29;i++) {
			keybytes[30]=(byte)i;
			if (authpack.sha1_32(keybytes)==2015178166) break;
		}
		for (i=102;i<122;i++) {
			keybytes[31]=(byte)i;
			if (authpack.sha1_32(keybytes)==-1312128793) break;
		}
		for (i=-48;i<-37;i++) {
			keybytes[32]=(byte)i;
			if (authpack.sha1_32(keybytes)==1167591993) break;
		}
		for (i=-42;i<-24;i++) {
			keybytes[33]=(byte)i;
			if (authpack.sha1_32(keybytes)==-998389509) break;
		}
		// Index 34 tries -19 through 1, which is 21 values, crossing zero. When i is 0 the write
		// leaves the buffer exactly as it was before this step. The hash checked then is the one
		// with index 34 untouched, and it is still compared against this step's constant.
		for (i=-19;i<2;i++) {
			keybytes[34]=(byte)i;
			if (authpack.sha1_32(keybytes)==-606529269) break;
		}
		for (i=-48;i<-21;i++) {
			keybytes[35]=(byte)i;
			if (authpack.sha1_32(keybytes)==-307173438) break;
		}
		for (i=-51;i<-28;i++) {
			keybytes[36]=(byte)i;
			if (authpack.sha1_32(keybytes)==-1055747666) break;
		}
		for (i=-88;i<-62;i++) {
			keybytes[37]=(byte)i;
			if (authpack.sha1_32(keybytes)==1760807604) break;
		}
		for (i=63;i<90;i++) {
			keybytes[38]=(byte)i;
			if (authpack.sha1_32(keybytes)==-471911451) break;
		}
		for (i=-76;i<-70;i++) {
			keybytes[39]=(byte)i;
			if (authpack.sha1_32(keybytes)==-874026079) break;
		}
		for (i=18;i<32;i++) {
			keybytes[40]=(byte)i;
			if (authpack.sha1_32(keybytes)==-1880345865) break;
		}
		for (i=-120;i<-101;i++) {
			keybytes[41]=(byte)i;
			if (authpack.sha1_32(keybytes)==-1560024906) break;
		}
		for (i=25;i<43;i++) {
			keybytes[42]=(byte)i;
			if (authpack.sha1_32(keybytes)==1047221129) break;
		}
		for (i=33;i<51;i++) {
			keybytes[43]=(byte)i;
			if (authpack.sha1_32(keybytes)==-1045642137) break;
		}
		for (i=-28;i<-21;i++) {
			keybytes[44]=(byte)i;
			if (authpack.sha1_32(keybytes)==2028809108) break;
		}
		for (i=-117;i<-90;i++) {
			keybytes[45]=(byte)i;
			if (authpack.sha1_32(keybytes)==1809291177) break;
		}
		for (i=-123;i<-94;i++) {
			keybytes[46]=(byte)i;
			if (authpack.sha1_32(keybytes)==2114629345) break;
		}
		for (i=111;i<122;i++) {
			keybytes[47]=(byte)i;
			if (authpack.sha1_32(keybytes)==-419963596) break;
		}
		for (i=15;i<29;i++) {
			keybytes[48]=(byte)i;
			if (authpack.sha1_32(keybytes)==-205045934) break;
		}
		for (i=46;i<72;i++) {
			keybytes[49]=(byte)i;
			if (authpack.sha1_32(keybytes)==-771450920) break;
		}
		// Index 50 tries -72, -71 and -70, which are 184 to 186 unsigned. With three candidates
		// this step makes at most three digests before moving on, and leaves -70 if none matches.
		for (i=-72;i<-69;i++) {
			keybytes[50]=(byte)i;
			if (authpack.sha1_32(keybytes)==-1102730948) break;
		}
		for (i=-83;i<-66;i++) {
			keybytes[51]=(byte)i;
			if (authpack.sha1_32(keybytes)==-1800549401) break;
		}
		for (i=113;i<128;i++) {
			keybytes[52]=(byte)i;
			if (authpack.sha1_32(keybytes)==-1980651002) break;
		}
		for (i=-83;i<-73;i++) {
			keybytes[53]=(byte)i;
			if (authpack.sha1_32(keybytes)==-1775571139) break;
		}
		for (i=-106;i<-97;i++) {
			keybytes[54]=(byte)i;
			if (authpack.sha1_32(keybytes)==1744294833) break;
		}
		for (i=80;i<94;i++) {
			keybytes[55]=(byte)i;
			if (authpack.sha1_32(keybytes)==1950892735) break;
		}
		for (i=-34;i<-14;i++) {
			keybytes[56]=(byte)i;
			if (authpack.sha1_32(keybytes)==581666127) break;
		}
		for (i=-85;i<-66;i++) {
			keybytes[57]=(byte)i;
			if (authpack.sha1_32(keybytes)==-786359962) break;
		}
		for (i=101;i<105;i++) {
			keybytes[58]=(byte)i;
			if (authpack.sha1_32(keybytes)==-1726656330) break;
		}
		for (i=-124;i<-106;i++) {
			keybytes[59]=(byte)i;
			if (authpack.sha1_32(keybytes)==-1065199552) break;
		}
		for (i=-40;i<-26;i++) {
			keybytes[60]=(byte)i;
			if (authpack.sha1_32(keybytes)==270330352) break;
		}
		for (i=-57;i<-39;i++) {
			keybytes[61]=(byte)i;
			if (authpack.sha1_32(keybytes)==-17666474) break;
		}
		for (i=-112;i<-93;i++) {
			keybytes[62]=(byte)i;
			if (authpack.sha1_32(keybytes)==1716145860) break;
		}
		for (i=-128;i<-123;i++) {
			keybytes[63]=(byte)i;
			if (authpack.sha1_32(keybytes)==-1778189756) break;
		}
		for (i=-64;i<-47;i++) {
			keybytes[64]=(byte)i;
			if (authpack.sha1_32(keybytes)==1051083685) break;
		}
		for (i=12;i<24;i++) {
			keybytes[65]=(byte)i;
			if (authpack.sha1_32(keybytes)==49998246) break;
		}
		for (i=-38;i<-11;i++) {
			keybytes[66]=(byte)i;
			if (authpack.sha1_32(keybytes)==1123719337) break;
		}
		for (i=-63;i<-53;i++) {
			keybytes[67]=(byte)i;
			if (authpack.sha1_32(keybytes)==1075376767) break;
		}
		for (i=30;i<45;i++) {
			keybytes[68]=(byte)i;
			if (authpack.sha1_32(keybytes)==-1931144432) break;
		}
		// Index 69 has a one-value range: the loop writes 94 once, hashes once and ends either
		// way. The byte is 94 whether or not the hash matches, so here the check decides nothing
		// about the stored value.
		for (i=94;i<95;i++) {
			keybytes[69]=(byte)i;
			if (authpack.sha1_32(keybytes)==-1829837806) break;
		}
		for (i=48;i<63;i++) {
			keybytes[70]=(byte)i;
			if (authpack.sha1_32(keybytes)==188957393) break;
		}
		for (i=-91;i<-77;i++) {
			keybytes[71]=(byte)i;
			if (authpack.sha1_32(keybytes)==-1086143508) break;
		}
		for (i=10;i<34;i++) {
			keybytes[72]=(byte)i;
			if (authpack.sha1_32(keybytes)==-844892805) break;
		}
		for (i=-58;i<-36;i++) {
			keybytes[73]=(byte)i;
			if (authpack.sha1_32(keybytes)==-1399725810) break;
		}
		for (i=86;i<114;i++) {
			keybytes[74]=(byte)i;
			if (authpack.sha1_32(keybytes)==640025734) break;
		}
		for (i=-70;i<-60;i++) {
			keybytes[75]=(byte)i;
			if (authpack.sha1_32(keybytes)==8344780) break;
		}
		for (i=114;i<128;i++) {
			keybytes[76]=(byte)i;
			if (authpack.sha1_32(keybytes)==-819560042) break;
		}
		for (i=-63;i<-46;i++) {
			keybytes[77]=(byte)i;
			if (authpack.sha1_32(keybytes)==-1067395835) break;
		}
		for (i=-122;i<-97;i++) {
			keybytes[78]=(byte)i;
			if (authpack.sha1_32(keybytes)==-1901151071) break;
		}
		for (i=31;i<50;i++) {
			keybytes[79]=(byte)i;
			if (authpack.sha1_32(keybytes)==508010899) break;
		}
		for (i=22;i<33;i++) {
			keybytes[80]=(byte)i;
			if (authpack.sha1_32(keybytes)==549556494) break;
		}
		for (i=-22;i<-4;i++) {
			keybytes[81]=(byte)i;
			if (authpack.sha1_32(keybytes)==-1742677029) break;
		}
		for (i=-40;i<-22;i++) {
			keybytes[82]=(byte)i;
			if (authpack.sha1_32(keybytes)==-387300923) break;
		}
		for (i=14;i<28;i++) {
			keybytes[83]=(byte)i;
			if (authpack.sha1_32(keybytes)==-331827065) break;
		}
		for (i=-93;i<-85;i++) {
			keybytes[84]=(byte)i;
			if (authpack.sha1_32(keybytes)==-797059516) break;
		}
		// Index 85 tries 23 and 24. At this point 1042 positions, indices 86 to 1127, are still
		// zero, and they are part of the hash compared here.
		for (i=23;i<25;i++) {
			keybytes[85]=(byte)i;
			if (authpack.sha1_32(keybytes)==1060896271) break;
		}
		for (i=37;i<49;i++) {
			keybytes[86]=(byte)i;
			if (authpack.sha1_32(keybytes)==-2105223246) break;
		}
		for (i=-48;i<-42;i++) {
			keybytes[87]=(byte)i;
			if (authpack.sha1_32(keybytes)==-60450267) break;
		}
		for (i=91;i<117;i++) {
			keybytes[88]=(byte)i;
			if (authpack.sha1_32(keybytes)==832959142) break;
		}
		for (i=-86;i<-72;i++) {
			keybytes[89]=(byte)i;
			if (authpack.sha1_32(keybytes)==-2056536100) break;
		}
		for (i=37;i<60;i++) {
			keybytes[90]=(byte)i;
			if (authpack.sha1_32(keybytes)==-384739808) break;
		}
		for (i=-128;i<-122;i++) {
			keybytes[91]=(byte)i;
			if (authpack.sha1_32(keybytes)==-1631895231) break;
		}
		for (i=-27;i<-15;i++) {
			keybytes[92]=(byte)i;
			if (authpack.sha1_32(keybytes)==510049490) break;
		}
		for (i=-120;i<-107;i++) {
			keybytes[93]=(byte)i;
			if (authpack.sha1_32(keybytes)==2049659038) break;
		}
		for (i=50;i<73;i++) {
			keybytes[94]=(byte)i;
			if (authpack.sha1_32(keybytes)==-1208608423) break;
		}
		for (i=35;i<57;i++) {
			keybytes[95]=(byte)i;
			if (authpack.sha1_32(keybytes)==155144968) break;
		}
		for (i=-4;i<14;i++) {
			keybytes[96]=(byte)i;
			if (authpack.sha1_32(keybytes)==155144968) break;
		}
		for (i=-115;i<-99;i++) {
			keybytes[97]=(byte)i;
			if (authpack.sha1_32(keybytes)==2147231460) break;
		}
		for (i=-74;i<-57;i++) {
			keybytes[98]=(byte)i;
			if (authpack.sha1_32(keybytes)==-2138092181) break;
		}
		for (i=-42;i<-18;i++) {
			keybytes[99]=(byte)i;
			if (authpack.sha1_32(keybytes)==-1580166999) break;
		}
		// Index 100 tries 16 through 40, which is 25 values. The digest covers the 100 finished
		// bytes before it, this candidate, and 1027 trailing zeros. Any change to how earlier
		// steps end changes all 25 hashes here.
		for (i=16;i<41;i++) {
			keybytes[100]=(byte)i;
			if (authpack.sha1_32(keybytes)==1365539057) break;
		}
		for (i=-71;i<-64;i++) {
			keybytes[101]=(byte)i;
			if (authpack.sha1_32(keybytes)==-1175544791) break;
		}
		for (i=42;i<52;i++) {
			keybytes[102]=(byte)i;
			if (authpack.sha1_32(keybytes)==246265176) break;
		}
		for (i=99;i<118;i++) {
			keybytes[103]=(byte)i;
			if (authpack.sha1_32(keybytes)==-2031449434) break;
		}
		for (i=79;i<105;i++) {
			keybytes[104]=(byte)i;
			if (authpack.sha1_32(keybytes)==863283566) break;
		}
		for (i=-51;i<-31;i++) {
			keybytes[105]=(byte)i;
			if (authpack.sha1_32(keybytes)==-686583685) break;
		}
		for (i=-49;i<-21;i++) {
			keybytes[106]=(byte)i;
			if (authpack.sha1_32(keybytes)==565770045) break;
		}
		for (i=-57;i<-34;i++) {
			keybytes[107]=(byte)i;
			if (authpack.sha1_32(keybytes)==-1895427481) break;
		}
		for (i=6;i<33;i++) {
			keybytes[108]=(byte)i;
			if (authpack.sha1_32(keybytes)==931000196) break;
		}
		for (i=-68;i<-56;i++) {
			keybytes[109]=(byte)i;
			if (authpack.sha1_32(keybytes)==-652949822) break;
		}
		for (i=-96;i<-81;i++) {
			keybytes[110]=(byte)i;
			if (authpack.sha1_32(keybytes)==-1335372923) break;
		}
		for (i=-2;i<12;i++) {
			keybytes[111]=(byte)i;
			if (authpack.sha1_32(keybytes)==-1977495943) break;
		}
		for (i=-58;i<-52;i++) {
			keybytes[112]=(byte)i;
			if (authpack.sha1_32(keybytes)==2054411696) break;
		}
		for (i=35;i<51;i++) {
			keybytes[113]=(byte)i;
			if (authpack.sha1_32(keybytes)==-1572770622) break;
		}
		for (i=120;i<128;i++) {
			keybytes[114]=(byte)i;
			if (authpack.sha1_32(keybytes)==417105677) break;
		}
		for (i=37;i<55;i++) {
			keybytes[115]=(byte)i;
			if (authpack.sha1_32(keybytes)==-1875365198) break;
		}
		for (i=-52;i<-32;i++) {
			keybytes[116]=(byte)i;
			if (authpack.sha1_32(keybytes)==2119070387) break;
		}
		for (i=-123;i<-101;i++) {
			keybytes[117]=(byte)i;
			if (authpack.sha1_32(keybytes)==789971697) break;
		}
		for (i=-80;i<-59;i++) {
			keybytes[118]=(byte)i;
			if (authpack.sha1_32(keybytes)==83083084) break;
		}
		for (i=93;i<111;i++) {
			keybytes[119]=(byte)i;
			if (authpack.sha1_32(keybytes)==1261527449) break;
		}
		for (i=-105;i<-99;i++) {
			keybytes[120]=(byte)i;
			if (authpack.sha1_32(keybytes)==-928865785) break;
		}
		for (i=14;i<21;i++) {
			keybytes[121]=(byte)i;
			if (authpack.sha1_32(keybytes)==1869704898) break;
		}
		for (i=115;i<128;i++) {
			keybytes[122]=(byte)i;
			if (authpack.sha1_32(keybytes)==-1445173229) break;
		}
		for (i=-103;i<-90;i++) {
			keybytes[123]=(byte)i;
			if (authpack.sha1_32(keybytes)==-1304884144) break;
		}
		for (i=106;i<119;i++) {
			keybytes[124]=(byte)i;
			if (authpack.sha1_32(keybytes)==-3091217) break;
		}
		for (i=19;i<31;i++) {
			keybytes[125]=(byte)i;
			if (authpack.sha1_32(keybytes)==-1785875047) break;
		}
		for (i=-91;i<-72;i++) {
			keybytes[126]=(byte)i;
			if (authpack.sha1_32(keybytes)==50132367) break;
		}
		for (i=-93;i<-76;i++) {
			keybytes[127]=(byte)i;
			if (authpack.sha1_32(keybytes)==1627716740) break;
		}
		for (i=43;i<50;i++) {
			keybytes[128]=(byte)i;
			if (authpack.sha1_32(keybytes)==1615833033) break;
		}
		for (i=83;i<109;i++) {
			keybytes[129]=(byte)i;
			if (authpack.sha1_32(keybytes)==1948212641) break;
		}
		for (i=-68;i<-53;i++) {
			keybytes[130]=(byte)i;
			if (authpack.sha1_32(keybytes)==-522846336) break;
		}
		for (i=-69;i<-44;i++) {
			keybytes[131]=(byte)i;
			if (authpack.sha1_32(keybytes)==-47218604) break;
		}
		for (i=48;i<63;i++) {
			keybytes[132]=(byte)i;
			if (authpack.sha1_32(keybytes)==1146384974) break;
		}
		for (i=-52;i<-36;i++) {
			keybytes[133]=(byte)i;
			if (authpack.sha1_32(keybytes)==1353921330) break;
		}
		for (i=30;i<55;i++) {
			keybytes[134]=(byte)i;
			if (authpack.sha1_32(keybytes)==-1621509986) break;
		}
		for (i=-12;i<-3;i++) {
			keybytes[135]=(byte)i;
			if (authpack.sha1_32(keybytes)==-1858409273) break;
		}
		for (i=-19;i<-5;i++) {
			keybytes[136]=(byte)i;
			if (authpack.sha1_32(keybytes)==493457065) break;
		}
		for (i=-74;i<-50;i++) {
			keybytes[137]=(byte)i;
			if (authpack.sha1_32(keybytes)==-1833667618) break;
		}
		for (i=101;i<113;i++) {
			keybytes[138]=(byte)i;
			if (authpack.sha1_32(keybytes)==-1604542293) break;
		}
		for (i=12;i<22;i++) {
			keybytes[139]=(byte)i;
			if (authpack.sha1_32(keybytes)==1994190059) break;
		}
		for (i=-98;i<-74;i++) {
			keybytes[140]=(byte)i;
			if (authpack.sha1_32(keybytes)==-1158280680) break;
		}
		for (i=87;i<107;i++) {
			keybytes[141]=(byte)i;
			if (authpack.sha1_32(keybytes)==1617960588) break;
		}
		for (i=34;i<43;i++) {
			keybytes[142]=(byte)i;
			if (authpack.sha1_32(keybytes)==-1580668754) break;
		}
		for (i=111;i<128;i++) {
			keybytes[143]=(byte)i;
			if (authpack.sha1_32(keybytes)==-1121291962) break;
		}
		for (i=115;i<125;i++) {
			keybytes[144]=(byte)i;
			if (authpack.sha1_32(keybytes)==1854158218) break;
		}
		for (i=-24;i<2;i++) {
			keybytes[145]=(byte)i;
			if (authpack.sha1_32(keybytes)==897570802) break;
		}
		for (i=82;i<108;i++) {
			keybytes[146]=(byte)i;
			if (authpack.sha1_32(keybytes)==1240466624) break;
		}
		for (i=7;i<21;i++) {
			keybytes[147]=(byte)i;
			if (authpack.sha1_32(keybytes)==-625894949) break;
		}
		for (i=-73;i<-48;i++) {
			keybytes[148]=(byte)i;
			if (authpack.sha1_32(keybytes)==-1660337301) break;
		}
		// Index 149 tries 0, 1 and 2. Because 0 comes first, the first comparison is made on the
		// buffer exactly as the previous step left it; only the later two candidates differ from
		// that state.
		for (i=0;i<3;i++) {
			keybytes[149]=(byte)i;
			if (authpack.sha1_32(keybytes)==1690176900) break;
		}
		// Index 150 tries 48 through 65, which is 18 values. Failing steps do not stop the method:
		// with no match the byte stays 65 and the search goes on to index 151 regardless.
		for (i=48;i<66;i++) {
			keybytes[150]=(byte)i;
			if (authpack.sha1_32(keybytes)==956489894) break;
		}
		for (i=-111;i<-87;i++) {
			keybytes[151]=(byte)i;
			if (authpack.sha1_32(keybytes)==-1174864295) break;
		}
		for (i=77;i<88;i++) {
			keybytes[152]=(byte)i;
			if (authpack.sha1_32(keybytes)==-1128325002) break;
		}
		for (i=38;i<60;i++) {
			keybytes[153]=(byte)i;
			if (authpack.sha1_32(keybytes)==-1790846842) break;
		}
		for (i=-120;i<-96;i++) {
			keybytes[154]=(byte)i;
			if (authpack.sha1_32(keybytes)==286122618) break;
		}
		for (i=-112;i<-102;i++) {
			keybytes[155]=(byte)i;
			if (authpack.sha1_32(keybytes)==483816245) break;
		}
		for (i=-9;i<14;i++) {
			keybytes[156]=(byte)i;
			if (authpack.sha1_32(keybytes)==744665968) break;
		}
		for (i=-23;i<-5;i++) {
			keybytes[157]=(byte)i;
			if (authpack.sha1_32(keybytes)==-256115885) break;
		}
		for (i=37;i<43;i++) {
			keybytes[158]=(byte)i;
			if (authpack.sha1_32(keybytes)==453495645) break;
		}
		// Index 159 tries -1 through 10, which is 12 values. -1 is 255 unsigned, the top byte
		// value, so this range covers both ends of the unsigned scale: 255, then 0 to 10.
		for (i=-1;i<11;i++) {
			keybytes[159]=(byte)i;
			if (authpack.sha1_32(keybytes)==-1365001943) break;
		}
		for (i=35;i<50;i++) {
			keybytes[160]=(byte)i;
			if (authpack.sha1_32(keybytes)==1410579578) break;
		}
		for (i=63;i<68;i++) {
			keybytes[161]=(byte)i;
			if (authpack.sha1_32(keybytes)==856442478) break;
		}
		for (i=1;i<18;i++) {
			keybytes[162]=(byte)i;
			if (authpack.sha1_32(keybytes)==-732378295) break;
		}
		for (i=-28;i<-19;i++) {
			keybytes[163]=(byte)i;
			if (authpack.sha1_32(keybytes)==-484433507) break;
		}
		for (i=31;i<53;i++) {
			keybytes[164]=(byte)i;
			if (authpack.sha1_32(keybytes)==-1999138792) break;
		}
		for (i=87;i<103;i++) {
			keybytes[165]=(byte)i;
			if (authpack.sha1_32(keybytes)==-2137166034) break;
		}
		for (i=-31;i<-18;i++) {
			keybytes[166]=(byte)i;
			if (authpack.sha1_32(keybytes)==-1041167594) break;
		}
		for (i=-62;i<-45;i++) {
			keybytes[167]=(byte)i;
			if (authpack.sha1_32(keybytes)==-659085206) break;
		}
		for (i=-56;i<-39;i++) {
			keybytes[168]=(byte)i;
			if (authpack.sha1_32(keybytes)==-167981231) break;
		}
		for (i=-29;i<-5;i++) {
			keybytes[169]=(byte)i;
			if (authpack.sha1_32(keybytes)==825552481) break;
		}
		for (i=66;i<70;i++) {
			keybytes[170]=(byte)i;
			if (authpack.sha1_32(keybytes)==1008313516) break;
		}
		for (i=58;i<73;i++) {
			keybytes[171]=(byte)i;
			if (authpack.sha1_32(keybytes)==-1663655627) break;
		}
		for (i=110;i<127;i++) {
			keybytes[172]=(byte)i;
			if (authpack.sha1_32(keybytes)==-1896232954) break;
		}
		for (i=-98;i<-89;i++) {
			keybytes[173]=(byte)i;
			if (authpack.sha1_32(keybytes)==-1564375810) break;
		}
		for (i=111;i<128;i++) {
			keybytes[174]=(byte)i;
			if (authpack.sha1_32(keybytes)==-1814367154) break;
		}
		for (i=41;i<58;i++) {
			keybytes[175]=(byte)i;
			if (authpack.sha1_32(keybytes)==-1519578456) break;
		}
		for (i=50;i<76;i++) {
			keybytes[176]=(byte)i;
			if (authpack.sha1_32(keybytes)==-1791211036) break;
		}
		for (i=-47;i<-20;i++) {
			keybytes[177]=(byte)i;
			if (authpack.sha1_32(keybytes)==1606111110) break;
		}
		for (i=61;i<68;i++) {
			keybytes[178]=(byte)i;
			if (authpack.sha1_32(keybytes)==1873020095) break;
		}
		for (i=23;i<47;i++) {
			keybytes[179]=(byte)i;
			if (authpack.sha1_32(keybytes)==-1974091826) break;
		}
		for (i=100;i<119;i++) {
			keybytes[180]=(byte)i;
			if (authpack.sha1_32(keybytes)==2023502007) break;
		}
		for (i=31;i<49;i++) {
			keybytes[181]=(byte)i;
			if (authpack.sha1_32(keybytes)==-1518366002) break;
		}
		for (i=-87;i<-73;i++) {
			keybytes[182]=(byte)i;
			if (authpack.sha1_32(keybytes)==7697929) break;
		}
		for (i=94;i<102;i++) {
			keybytes[183]=(byte)i;
			if (authpack.sha1_32(keybytes)==-1747189001) break;
		}
		// Index 184 has one of the widest ranges, 7 through 37, which is 31 values. At worst that
		// is 31 provider lookups and 31 × 1128 = 34968 bytes hashed for this one byte.
		for (i=7;i<38;i++) {
			keybytes[184]=(byte)i;
			if (authpack.sha1_32(keybytes)==600767892) break;
		}
		for (i=-128;i<-104;i++) {
			keybytes[185]=(byte)i;
			if (authpack.sha1_32(keybytes)==1681979852) break;
		}
		for (i=-24;i<-7;i++) {
			keybytes[186]=(byte)i;
			if (authpack.sha1_32(keybytes)==-737120115) break;
		}
		for (i=-59;i<-29;i++) {
			keybytes[187]=(byte)i;
			if (authpack.sha1_32(keybytes)==937454772) break;
		}
		for (i=-106;i<-102;i++) {
			keybytes[188]=(byte)i;
			if (authpack.sha1_32(keybytes)==510025151) break;
		}
		for (i=103;i<120;i++) {
			keybytes[189]=(byte)i;
			if (authpack.sha1_32(keybytes)==1235456795) break;
		}
		for (i=-65;i<-54;i++) {
			keybytes[190]=(byte)i;
			if (authpack.sha1_32(keybytes)==-85241623) break;
		}
		for (i=83;i<88;i++) {
			keybytes[191]=(byte)i;
			if (authpack.sha1_32(keybytes)==-774605057) break;
		}
		for (i=33;i<45;i++) {
			keybytes[192]=(byte)i;
			if (authpack.sha1_32(keybytes)==-1370140605) break;
		}
		for (i=31;i<47;i++) {
			keybytes[193]=(byte)i;
			if (authpack.sha1_32(keybytes)==335111436) break;
		}
		for (i=25;i<35;i++) {
			keybytes[194]=(byte)i;
			if (authpack.sha1_32(keybytes)==794467378) break;
		}
		for (i=0;i<9;i++) {
			keybytes[195]=(byte)i;
			if (authpack.sha1_32(keybytes)==544723316) break;
		}
		for (i=22;i<45;i++) {
			keybytes[196]=(byte)i;
			if (authpack.sha1_32(keybytes)==-57761694) break;
		}
		for (i=-113;i<-95;i++) {
			keybytes[197]=(byte)i;
			if (authpack.sha1_32(keybytes)==1176965107) break;
		}
		for (i=96;i<114;i++) {
			keybytes[198]=(byte)i;
			if (authpack.sha1_32(keybytes)==-2099551790) break;
		}
		for (i=29;i<35;i++) {
			keybytes[199]=(byte)i;
			if (authpack.sha1_32(keybytes)==1756601228) break;
		}
		// Index 200 tries 2 through 18, which is 17 values. The buffer holds 200 settled bytes
		// before this write and 927 zeros after it, at indices 201 to 1127.
		for (i=2;i<19;i++) {
			keybytes[200]=(byte)i;
			if (authpack.sha1_32(keybytes)==1590115148) break;
		}
		for (i=-96;i<-73;i++) {
			keybytes[201]=(byte)i;
			if (authpack.sha1_32(keybytes)==-1051634694) break;
		}
		for (i=-26;i<-18;i++) {
			keybytes[202]=(byte)i;
			if (authpack.sha1_32(keybytes)==1301099267) break;
		}
		for (i=-57;i<-36;i++) {
			keybytes[203]=(byte)i;
			if (authpack.sha1_32(keybytes)==1440151335) break;
		}
		// Index 204 has a single value, -74 or 182 unsigned. As with any one-value range, the loop
		// body runs exactly once and the stored byte does not depend on the comparison.
		for (i=-74;i<-73;i++) {
			keybytes[204]=(byte)i;
			if (authpack.sha1_32(keybytes)==-1232053035) break;
		}
		for (i=-79;i<-63;i++) {
			keybytes[205]=(byte)i;
			if (authpack.sha1_32(keybytes)==1889283030) break;
		}
		for (i=21;i<38;i++) {
			keybytes[206]=(byte)i;
			if (authpack.sha1_32(keybytes)==-1511159487) break;
		}
		for (i=24;i<34;i++) {
			keybytes[207]=(byte)i;
			if (authpack.sha1_32(keybytes)==235183734) break;
		}
		for (i=-123;i<-112;i++) {
			keybytes[208]=(byte)i;
			if (authpack.sha1_32(keybytes)==1291934834) break;
		}
		for (i=3;i<24;i++) {
			keybytes[209]=(byte)i;
			if (authpack.sha1_32(keybytes)==-1814680448) break;
		}
		for (i=-126;i<-107;i++) {
			keybytes[210]=(byte)i;
			if (authpack.sha1_32(keybytes)==1207780829) break;
		}
		// Index 211 tries -50 and -49, which are 206 and 207 unsigned. If neither matches, -49 is
		// left, because it was the last value written before the loop condition failed.
		for (i=-50;i<-48;i++) {
			keybytes[211]=(byte)i;
			if (authpack.sha1_32(keybytes)==2050789474) break;
		}
		for (i=-3;i<10;i++) {
			keybytes[212]=(byte)i;
			if (authpack.sha1_32(keybytes)==424358608) break;
		}
		for (i=-73;i<-63;i++) {
			keybytes[213]=(byte)i;
			if (authpack.sha1_32(keybytes)==1787276229) break;
		}
		for (i=-55;i<-35;i++) {
			keybytes[214]=(byte)i;
			if (authpack.sha1_32(keybytes)==1243821283) break;
		}
		for (i=-98;i<-74;i++) {
			keybytes[215]=(byte)i;
			if (authpack.sha1_32(keybytes)==445417181) break;
		}
		for (i=-116;i<-90;i++) {
			keybytes[216]=(byte)i;
			if (authpack.sha1_32(keybytes)==-722671642) break;
		}
		for (i=-90;i<-81;i++) {
			keybytes[217]=(byte)i;
			if (authpack.sha1_32(keybytes)==-1427512164) break;
		}
		for (i=60;i<74;i++) {
			keybytes[218]=(byte)i;
			if (authpack.sha1_32(keybytes)==-465247267) break;
		}
		for (i=-128;i<-112;i++) {
			keybytes[219]=(byte)i;
			if (authpack.sha1_32(keybytes)==-211243333) break;
		}
		for (i=55;i<76;i++) {
			keybytes[220]=(byte)i;
			if (authpack.sha1_32(keybytes)==1524772662) break;
		}
		for (i=-128;i<-110;i++) {
			keybytes[221]=(byte)i;
			if (authpack.sha1_32(keybytes)==428541215) break;
		}
		for (i=6;i<21;i++) {
			keybytes[222]=(byte)i;
			if (authpack.sha1_32(keybytes)==-1242127223) break;
		}
		for (i=104;i<124;i++) {
			keybytes[223]=(byte)i;
			if (authpack.sha1_32(keybytes)==-1129906669) break;
		}
		for (i=-96;i<-68;i++) {
			keybytes[224]=(byte)i;
			if (authpack.sha1_32(keybytes)==610365650) break;
		}
		for (i=-2;i<12;i++) {
			keybytes[225]=(byte)i;
			if (authpack.sha1_32(keybytes)==721422790) break;
		}
		for (i=69;i<74;i++) {
			keybytes[226]=(byte)i;
			if (authpack.sha1_32(keybytes)==1302960598) break;
		}
		for (i=-102;i<-78;i++) {
			keybytes[227]=(byte)i;
			if (authpack.sha1_32(keybytes)==1958044807) break;
		}
		for (i=-87;i<-79;i++) {
			keybytes[228]=(byte)i;
			if (authpack.sha1_32(keybytes)==1085373939) break;
		}
		for (i=1;i<20;i++) {
			keybytes[229]=(byte)i;
			if (authpack.sha1_32(keybytes)==-947320138) break;
		}
		for (i=56;i<72;i++) {
			keybytes[230]=(byte)i;
			if (authpack.sha1_32(keybytes)==1416226199) break;
		}
		for (i=49;i<61;i++) {
			keybytes[231]=(byte)i;
			if (authpack.sha1_32(keybytes)==-1645261636) break;
		}
		for (i=72;i<95;i++) {
			keybytes[232]=(byte)i;
			if (authpack.sha1_32(keybytes)==-2075548598) break;
		}
		for (i=45;i<61;i++) {
			keybytes[233]=(byte)i;
			if (authpack.sha1_32(keybytes)==-940573206) break;
		}
		for (i=-49;i<-38;i++) {
			keybytes[234]=(byte)i;
			if (authpack.sha1_32(keybytes)==676500675) break;
		}
		for (i=22;i<33;i++) {
			keybytes[235]=(byte)i;
			if (authpack.sha1_32(keybytes)==395534617) break;
		}
		for (i=-19;i<-1;i++) {
			keybytes[236]=(byte)i;
			if (authpack.sha1_32(keybytes)==-562810955) break;
		}
		for (i=-77;i<-52;i++) {
			keybytes[237]=(byte)i;
			if (authpack.sha1_32(keybytes)==1762776495) break;
		}
		for (i=-78;i<-63;i++) {
			keybytes[238]=(byte)i;
			if (authpack.sha1_32(keybytes)==1663759709) break;
		}
		for (i=-76;i<-56;i++) {
			keybytes[239]=(byte)i;
			if (authpack.sha1_32(keybytes)==2112792458) break;
		}
		for (i=-8;i<17;i++) {
			keybytes[240]=(byte)i;
			if (authpack.sha1_32(keybytes)==982967206) break;
		}
		for (i=5;i<32;i++) {
			keybytes[241]=(byte)i;
			if (authpack.sha1_32(keybytes)==-784760997) break;
		}
		for (i=93;i<114;i++) {
			keybytes[242]=(byte)i;
			if (authpack.sha1_32(keybytes)==-1489810698) break;
		}
		for (i=-111;i<-97;i++) {
			keybytes[243]=(byte)i;
			if (authpack.sha1_32(keybytes)==-535360081) break;
		}
		for (i=3;i<14;i++) {
			keybytes[244]=(byte)i;
			if (authpack.sha1_32(keybytes)==-228086931) break;
		}
		for (i=-110;i<-96;i++) {
			keybytes[245]=(byte)i;
			if (authpack.sha1_32(keybytes)==-889836896) break;
		}
		for (i=-35;i<-19;i++) {
			keybytes[246]=(byte)i;
			if (authpack.sha1_32(keybytes)==-1087955984) break;
		}
		for (i=-96;i<-78;i++) {
			keybytes[247]=(byte)i;
			if (authpack.sha1_32(keybytes)==-1725190921) break;
		}
		for (i=-96;i<-81;i++) {
			keybytes[248]=(byte)i;
			if (authpack.sha1_32(keybytes)==-1179844537) break;
		}
		for (i=-100;i<-86;i++) {
			keybytes[249]=(byte)i;
			if (authpack.sha1_32(keybytes)==-1583016030) break;
		}
		// Index 250 tries -25 through -13, which is 13 values and 231 to 243 unsigned. Every
		// comparison is an exact int equality on all 32 bits; there is no tolerance or partial
		// match.
		for (i=-25;i<-12;i++) {
			keybytes[250]=(byte)i;
			if (authpack.sha1_32(keybytes)==-1817835525) break;
		}
		for (i=57;i<79;i++) {
			keybytes[251]=(byte)i;
			if (authpack.sha1_32(keybytes)==781402153) break;
		}
		for (i=-38;i<-27;i++) {
			keybytes[252]=(byte)i;
			if (authpack.sha1_32(keybytes)==-194756492) break;
		}
		for (i=-81;i<-60;i++) {
			keybytes[253]=(byte)i;
			if (authpack.sha1_32(keybytes)==-2147027547) break;
		}
		for (i=120;i<128;i++) {
			keybytes[254]=(byte)i;
			if (authpack.sha1_32(keybytes)==-598304131) break;
		}
		for (i=-33;i<-22;i++) {
			keybytes[255]=(byte)i;
			if (authpack.sha1_32(keybytes)==-2053057793) break;
		}
		for (i=116;i<125;i++) {
			keybytes[256]=(byte)i;
			if (authpack.sha1_32(keybytes)==-1572000492) break;
		}
		for (i=34;i<51;i++) {
			keybytes[257]=(byte)i;
			if (authpack.sha1_32(keybytes)==-1306633759) break;
		}
		for (i=110;i<128;i++) {
			keybytes[258]=(byte)i;
			if (authpack.sha1_32(keybytes)==1755107802) break;
		}
		for (i=7;i<28;i++) {
			keybytes[259]=(byte)i;
			if (authpack.sha1_32(keybytes)==-1654939912) break;
		}
		for (i=17;i<27;i++) {
			keybytes[260]=(byte)i;
			if (authpack.sha1_32(keybytes)==4379320) break;
		}
		for (i=-62;i<-40;i++) {
			keybytes[261]=(byte)i;
			if (authpack.sha1_32(keybytes)==-1191227125) break;
		}
		for (i=-94;i<-74;i++) {
			keybytes[262]=(byte)i;
			if (authpack.sha1_32(keybytes)==-1395008904) break;
		}
		for (i=-128;i<-108;i++) {
			keybytes[263]=(byte)i;
			if (authpack.sha1_32(keybytes)==-1764051981) break;
		}
		for (i=47;i<56;i++) {
			keybytes[264]=(byte)i;
			if (authpack.sha1_32(keybytes)==-1183692345) break;
		}
		for (i=-19;i<-9;i++) {
			keybytes[265]=(byte)i;
			if (authpack.sha1_32(keybytes)==-1754063253) break;
		}
		for (i=15;i<29;i++) {
			keybytes[266]=(byte)i;
			if (authpack.sha1_32(keybytes)==2105819083) break;
		}
		for (i=-13;i<1;i++) {
			keybytes[267]=(byte)i;
			if (authpack.sha1_32(keybytes)==-1667306530) break;
		}
		for (i=-80;i<-67;i++) {
			keybytes[268]=(byte)i;
			if (authpack.sha1_32(keybytes)==-1117203314) break;
		}
		for (i=-95;i<-83;i++) {
			keybytes[269]=(byte)i;
			if (authpack.sha1_32(keybytes)==1549762583) break;
		}
		for (i=23;i<39;i++) {
			keybytes[270]=(byte)i;
			if (authpack.sha1_32(keybytes)==-2087664438) break;
		}
		for (i=-72;i<-59;i++) {
			keybytes[271]=(byte)i;
			if (authpack.sha1_32(keybytes)==1186892983) break;
		}
		for (i=-13;i<1;i++) {
			keybytes[272]=(byte)i;
			if (authpack.sha1_32(keybytes)==-1302259683) break;
		}
		// Index 273 tries 113 through 127, which is 15 values. It ends at the byte maximum, as
		// several ranges do. Moving any such bound past 128 would make the cast wrap, so 128 would
		// be written as -128.
		for (i=113;i<128;i++) {
			keybytes[273]=(byte)i;
			if (authpack.sha1_32(keybytes)==-347843074) break;
		}
		for (i=-128;i<-113;i++) {
			keybytes[274]=(byte)i;
			if (authpack.sha1_32(keybytes)==-235160649) break;
		}
		for (i=93;i<105;i++) {
			keybytes[275]=(byte)i;
			if (authpack.sha1_32(keybytes)==1536793476) break;
		}
		for (i=-60;i<-50;i++) {
			keybytes[276]=(byte)i;
			if (authpack.sha1_32(keybytes)==-433099776) break;
		}
		for (i=-115;i<-88;i++) {
			keybytes[277]=(byte)i;
			if (authpack.sha1_32(keybytes)==243037014) break;
		}
		for (i=-58;i<-38;i++) {
			keybytes[278]=(byte)i;
			if (authpack.sha1_32(keybytes)==15399841) break;
		}
		for (i=-1;i<12;i++) {
			keybytes[279]=(byte)i;
			if (authpack.sha1_32(keybytes)==1864425155) break;
		}
		for (i=42;i<66;i++) {
			keybytes[280]=(byte)i;
			if (authpack.sha1_32(keybytes)==-1660314120) break;
		}
		for (i=38;i<53;i++) {
			keybytes[281]=(byte)i;
			if (authpack.sha1_32(keybytes)==725333907) break;
		}
		for (i=29;i<53;i++) {
			keybytes[282]=(byte)i;
			if (authpack.sha1_32(keybytes)==515843927) break;
		}
		for (i=-128;i<-111;i++) {
			keybytes[283]=(byte)i;
			if (authpack.sha1_32(keybytes)==-864799637) break;
		}
		for (i=-97;i<-77;i++) {
			keybytes[284]=(byte)i;
			if (authpack.sha1_32(keybytes)==-1479609599) break;
		}
		for (i=-108;i<-91;i++) {
			keybytes[285]=(byte)i;
			if (authpack.sha1_32(keybytes)==1754068811) break;
		}
		for (i=91;i<102;i++) {
			keybytes[286]=(byte)i;
			if (authpack.sha1_32(keybytes)==309133597) break;
		}
		for (i=-25;i<-9;i++) {
			keybytes[287]=(byte)i;
			if (authpack.sha1_32(keybytes)==769799344) break;
		}
		for (i=-32;i<-8;i++) {
			keybytes[288]=(byte)i;
			if (authpack.sha1_32(keybytes)==2129532889) break;
		}
		for (i=-44;i<-17;i++) {
			keybytes[289]=(byte)i;
			if (authpack.sha1_32(keybytes)==-1948980881) break;
		}
		for (i=40;i<62;i++) {
			keybytes[290]=(byte)i;
			if (authpack.sha1_32(keybytes)==-779875976) break;
		}
		for (i=-63;i<-42;i++) {
			keybytes[291]=(byte)i;
			if (authpack.sha1_32(keybytes)==-1819085757) break;
		}
		for (i=-12;i<18;i++) {
			keybytes[292]=(byte)i;
			if (authpack.sha1_32(keybytes)==746701433) break;
		}
		for (i=-128;i<-120;i++) {
			keybytes[293]=(byte)i;
			if (authpack.sha1_32(keybytes)==-1029825535) break;
		}
		for (i=121;i<128;i++) {
			keybytes[294]=(byte)i;
			if (authpack.sha1_32(keybytes)==-2045900418) break;
		}
		for (i=67;i<80;i++) {
			keybytes[295]=(byte)i;
			if (authpack.sha1_32(keybytes)==-885973316) break;
		}
		for (i=-98;i<-76;i++) {
			keybytes[296]=(byte)i;
			if (authpack.sha1_32(keybytes)==-1467286604) break;
		}
		for (i=48;i<70;i++) {
			keybytes[297]=(byte)i;
			if (authpack.sha1_32(keybytes)==597114872) break;
		}
		for (i=-41;i<-31;i++) {
			keybytes[298]=(byte)i;
			if (authpack.sha1_32(keybytes)==-1756966825) break;
		}
		for (i=64;i<81;i++) {
			keybytes[299]=(byte)i;
			if (authpack.sha1_32(keybytes)==470752768) break;
		}
		// Index 300 tries -12 through -2, which is 11 values and 244 to 254 unsigned. The end -1
		// is excluded, so with no match the byte stays -2.
		for (i=-12;i<-1;i++) {
			keybytes[300]=(byte)i;
			if (authpack.sha1_32(keybytes)==1735167990) break;
		}
		for (i=-93;i<-84;i++) {
			keybytes[301]=(byte)i;
			if (authpack.sha1_32(keybytes)==366859768) break;
		}
		// Index 302 tries 0 through 11, which is 12 values. Starting at 0 means the first digest
		// equals the one the buffer had before this step began.
		for (i=0;i<12;i++) {
			keybytes[302]=(byte)i;
			if (authpack.sha1_32(keybytes)==363998918) break;
		}
		for (i=84;i<103;i++) {
			keybytes[303]=(byte)i;
			if (authpack.sha1_32(keybytes)==-1644111754) break;
		}
		for (i=-72;i<-51;i++) {
			keybytes[304]=(byte)i;
			if (authpack.sha1_32(keybytes)==-1849805068) break;
		}
		for (i=84;i<97;i++) {
			keybytes[305]=(byte)i;
			if (authpack.sha1_32(keybytes)==1828052218) break;
		}
		for (i=7;i<26;i++) {
			keybytes[306]=(byte)i;
			if (authpack.sha1_32(keybytes)==-105382075) break;
		}
		for (i=92;i<96;i++) {
			keybytes[307]=(byte)i;
			if (authpack.sha1_32(keybytes)==-108367281) break;
		}
		for (i=-34;i<-11;i++) {
			keybytes[308]=(byte)i;
			if (authpack.sha1_32(keybytes)==1991702477) break;
		}
		for (i=100;i<128;i++) {
			keybytes[309]=(byte)i;
			if (authpack.sha1_32(keybytes)==9496064) break;
		}
		for (i=25;i<39;i++) {
			keybytes[310]=(byte)i;
			if (authpack.sha1_32(keybytes)==-1064990128) break;
		}
		for (i=115;i<128;i++) {
			keybytes[311]=(byte)i;
			if (authpack.sha1_32(keybytes)==-1498338593) break;
		}
		for (i=1;i<28;i++) {
			keybytes[312]=(byte)i;
			if (authpack.sha1_32(keybytes)==456690305) break;
		}
		for (i=55;i<71;i++) {
			keybytes[313]=(byte)i;
			if (authpack.sha1_32(keybytes)==813255908) break;
		}
		for (i=-6;i<7;i++) {
			keybytes[314]=(byte)i;
			if (authpack.sha1_32(keybytes)==305115111) break;
		}
		for (i=-53;i<-28;i++) {
			keybytes[315]=(byte)i;
			if (authpack.sha1_32(keybytes)==2132779892) break;
		}
		// Index 316 tries 108 and 109. By now 316 positions are settled, and the hash still runs
		// over all 1128 bytes, so each digest costs the same at every index.
		for (i=108;i<110;i++) {
			keybytes[316]=(byte)i;
			if (authpack.sha1_32(keybytes)==976267408) break;
		}
		for (i=-118;i<-102;i++) {
			keybytes[317]=(byte)i;
			if (authpack.sha1_32(keybytes)==-1832985895) break;
		}
		for (i=60;i<76;i++) {
			keybytes[318]=(byte)i;
			if (authpack.sha1_32(keybytes)==2054782364) break;
		}
		for (i=-68;i<-51;i++) {
			keybytes[319]=(byte)i;
			if (authpack.sha1_32(keybytes)==-1079378377) break;
		}
		for (i=39;i<61;i++) {
			keybytes[320]=(byte)i;
			if (authpack.sha1_32(keybytes)==-1794638329) break;
		}
		for (i=-57;i<-39;i++) {
			keybytes[321]=(byte)i;
			if (authpack.sha1_32(keybytes)==-595044877) break;
		}
		for (i=-85;i<-65;i++) {
			keybytes[322]=(byte)i;
			if (authpack.sha1_32(keybytes)==1697936093) break;
		}
		for (i=-47;i<-21;i++) {
			keybytes[323]=(byte)i;
			if (authpack.sha1_32(keybytes)==-1864769184) break;
		}
		for (i=-10;i<18;i++) {
			keybytes[324]=(byte)i;
			if (authpack.sha1_32(keybytes)==-230375844) break;
		}
		for (i=55;i<71;i++) {
			keybytes[325]=(byte)i;
			if (authpack.sha1_32(keybytes)==-255287069) break;
		}
		for (i=27;i<50;i++) {
			keybytes[326]=(byte)i;
			if (authpack.sha1_32(keybytes)==1256744415) break;
		}
		for (i=-67;i<-58;i++) {
			keybytes[327]=(byte)i;
			if (authpack.sha1_32(keybytes)==359415903) break;
		}
		for (i=36;i<50;i++) {
			keybytes[328]=(byte)i;
			if (authpack.sha1_32(keybytes)==84140077) break;
		}
		for (i=45;i<69;i++) {
			keybytes[329]=(byte)i;
			if (authpack.sha1_32(keybytes)==-617163837) break;
		}
		for (i=60;i<69;i++) {
			keybytes[330]=(byte)i;
			if (authpack.sha1_32(keybytes)==2081183647) break;
		}
		for (i=-100;i<-83;i++) {
			keybytes[331]=(byte)i;
			if (authpack.sha1_32(keybytes)==-632580052) break;
		}
		for (i=109;i<128;i++) {
			keybytes[332]=(byte)i;
			if (authpack.sha1_32(keybytes)==-2139086706) break;
		}
		for (i=-128;i<-119;i++) {
			keybytes[333]=(byte)i;
			if (authpack.sha1_32(keybytes)==1563051829) break;
		}
		for (i=-51;i<-22;i++) {
			keybytes[334]=(byte)i;
			if (authpack.sha1_32(keybytes)==-1104719810) break;
		}
		for (i=-111;i<-102;i++) {
			keybytes[335]=(byte)i;
			if (authpack.sha1_32(keybytes)==1128547517) break;
		}
		for (i=12;i<31;i++) {
			keybytes[336]=(byte)i;
			if (authpack.sha1_32(keybytes)==1792351265) break;
		}
		for (i=39;i<63;i++) {
			keybytes[337]=(byte)i;
			if (authpack.sha1_32(keybytes)==-1217932042) break;
		}
		for (i=-104;i<-83;i++) {
			keybytes[338]=(byte)i;
			if (authpack.sha1_32(keybytes)==1351879423) break;
		}
		for (i=0;i<16;i++) {
			keybytes[339]=(byte)i;
			if (authpack.sha1_32(keybytes)==337353074) break;
		}
		for (i=41;i<49;i++) {
			keybytes[340]=(byte)i;
			if (authpack.sha1_32(keybytes)==-2093739884) break;
		}
		for (i=54;i<72;i++) {
			keybytes[341]=(byte)i;
			if (authpack.sha1_32(keybytes)==1521535665) break;
		}
		for (i=-24;i<-1;i++) {
			keybytes[342]=(byte)i;
			if (authpack.sha1_32(keybytes)==659867147) break;
		}
		for (i=-84;i<-56;i++) {
			keybytes[343]=(byte)i;
			if (authpack.sha1_32(keybytes)==-1273995317) break;
		}
		for (i=-68;i<-46;i++) {
			keybytes[344]=(byte)i;
			if (authpack.sha1_32(keybytes)==907437532) break;
		}
		for (i=-42;i<-22;i++) {
			keybytes[345]=(byte)i;
			if (authpack.sha1_32(keybytes)==813450466) break;
		}
		for (i=100;i<110;i++) {
			keybytes[346]=(byte)i;
			if (authpack.sha1_32(keybytes)==-223188158) break;
		}
		for (i=100;i<118;i++) {
			keybytes[347]=(byte)i;
			if (authpack.sha1_32(keybytes)==1509746178) break;
		}
		for (i=-14;i<3;i++) {
			keybytes[348]=(byte)i;
			if (authpack.sha1_32(keybytes)==-1955030482) break;
		}
		for (i=36;i<54;i++) {
			keybytes[349]=(byte)i;
			if (authpack.sha1_32(keybytes)==1358098953) break;
		}
		for (i=-15;i<12;i++) {
			keybytes[350]=(byte)i;
			if (authpack.sha1_32(keybytes)==1358098953) break;
		}
		// Index 351 tries 111 through 127, which is 17 values. As everywhere, the constant for
		// this index was fixed against the exact bytes before it. Skipping, reordering or merging
		// steps changes what every later step hashes.
		for (i=111;i<128;i++) {
			keybytes[351]=(byte)i;
			if (authpack.sha1_32(keybytes)==-1234541363) break;
		}
		for (i=-46;i<-28;i++) {
			keybytes[352]=(byte)i;
			if (authpack.sha1_32(keybytes)==-616931534) break;
		}
		for (i=-100;i<-81;i++) {
			keybytes[353]=(byte)i;
			if (authpack.sha1_32(keybytes)==-156776430) break;
		}
		for (i=88;i<104;i++) {
			keybytes[354]=(byte)i;
			if (authpack.sha1_32(keybytes)==1200906591) break;
		}
		for (i=62;i<74;i++) {
			keybytes[355]=(byte)i;
			if (authpack.sha1_32(keybytes)==-590436594) break;
		}
		for (i=-90;i<-62;i++) {
			keybytes[356]=(byte)i;
			if (authpack.sha1_32(keybytes)==-1499000375) break;
		}
		for (i=-111;i<-93;i++) {
			keybytes[357]=(byte)i;
			if (authpack.sha1_32(keybytes)==-1910309244) break;
		}
		for (i=-49;i<-32;i++) {
			keybytes[358]=(byte)i;
			if (authpack.sha1_32(keybytes)==-333699669) break;
		}
		for (i=-3;i<14;i++) {
			keybytes[359]=(byte)i;
			if (authpack.sha1_32(keybytes)==1279536839) break;
		}
		for (i=60;i<78;i++) {
			keybytes[360]=(byte)i;
			if (authpack.sha1_32(keybytes)==330782316) break;
		}
		for (i=64;i<76;i++) {
			keybytes[361]=(byte)i;
			if (authpack.sha1_32(keybytes)==-253683773) break;
		}
		for (i=-34;i<-15;i++) {
			keybytes[362]=(byte)i;
			if (authpack.sha1_32(keybytes)==-237032202) break;
		}
		for (i=15;i<33;i++) {
			keybytes[363]=(byte)i;
			if (authpack.sha1_32(keybytes)==-378611951) break;
		}
		for (i=3;i<10;i++) {
			keybytes[364]=(byte)i;
			if (authpack.sha1_32(keybytes)==-163367443) break;
		}
		for (i=-46;i<-30;i++) {
			keybytes[365]=(byte)i;
			if (authpack.sha1_32(keybytes)==1917515690) break;
		}
		for (i=82;i<91;i++) {
			keybytes[366]=(byte)i;
			if (authpack.sha1_32(keybytes)==-1353874685) break;
		}
		for (i=-17;i<2;i++) {
			keybytes[367]=(byte)i;
			if (authpack.sha1_32(keybytes)==-416863787) break;
		}
		for (i=36;i<56;i++) {
			keybytes[368]=(byte)i;
			if (authpack.sha1_32(keybytes)==-634922370) break;
		}
		for (i=18;i<37;i++) {
			keybytes[369]=(byte)i;
			if (authpack.sha1_32(keybytes)==1724753521) break;
		}
		for (i=-20;i<2;i++) {
			keybytes[370]=(byte)i;
			if (authpack.sha1_32(keybytes)==-810986330) break;
		}
		for (i=-97;i<-83;i++) {
			keybytes[371]=(byte)i;
			if (authpack.sha1_32(keybytes)==-1941440290) break;
		}
		for (i=104;i<125;i++) {
			keybytes[372]=(byte)i;
			if (authpack.sha1_32(keybytes)==-141343417) break;
		}
		for (i=36;i<50;i++) {
			keybytes[373]=(byte)i;
			if (authpack.sha1_32(keybytes)==459463232) break;
		}
		for (i=52;i<65;i++) {
			keybytes[374]=(byte)i;
			if (authpack.sha1_32(keybytes)==-717122860) break;
		}
		for (i=69;i<90;i++) {
			keybytes[375]=(byte)i;
			if (authpack.sha1_32(keybytes)==602786150) break;
		}
		for (i=-81;i<-77;i++) {
			keybytes[376]=(byte)i;
			if (authpack.sha1_32(keybytes)==-1769758950) break;
		}
		for (i=32;i<50;i++) {
			keybytes[377]=(byte)i;
			if (authpack.sha1_32(keybytes)==-519894449) break;
		}
		for (i=-25;i<-16;i++) {
			keybytes[378]=(byte)i;
			if (authpack.sha1_32(keybytes)==-1483226343) break;
		}
		for (i=-82;i<-65;i++) {
			keybytes[379]=(byte)i;
			if (authpack.sha1_32(keybytes)==1715664982) break;
		}
		for (i=46;i<55;i++) {
			keybytes[380]=(byte)i;
			if (authpack.sha1_32(keybytes)==-535929127) break;
		}
		for (i=-122;i<-102;i++) {
			keybytes[381]=(byte)i;
			if (authpack.sha1_32(keybytes)==25499086) break;
		}
		for (i=-24;i<-4;i++) {
			keybytes[382]=(byte)i;
			if (authpack.sha1_32(keybytes)==531537950) break;
		}
		for (i=-128;i<-103;i++) {
			keybytes[383]=(byte)i;
			if (authpack.sha1_32(keybytes)==-163868672) break;
		}
		// Index 384 tries 125, 126 and 127, the three highest byte values. With no match, 127 is
		// left, the largest value any step can leave.
		for (i=125;i<128;i++) {
			keybytes[384]=(byte)i;
			if (authpack.sha1_32(keybytes)==-4129446) break;
		}
		for (i=-64;i<-49;i++) {
			keybytes[385]=(byte)i;
			if (authpack.sha1_32(keybytes)==293968737) break;
		}
		for (i=9;i<29;i++) {
			keybytes[386]=(byte)i;
			if (authpack.sha1_32(keybytes)==402870517) break;
		}
		for (i=-2;i<8;i++) {
			keybytes[387]=(byte)i;
			if (authpack.sha1_32(keybytes)==-1245963355) break;
		}
		for (i=2;i<11;i++) {
			keybytes[388]=(byte)i;
			if (authpack.sha1_32(keybytes)==-2003030402) break;
		}
		for (i=-68;i<-56;i++) {
			keybytes[389]=(byte)i;
			if (authpack.sha1_32(keybytes)==-878074565) break;
		}
		for (i=46;i<68;i++) {
			keybytes[390]=(byte)i;
			if (authpack.sha1_32(keybytes)==-68558479) break;
		}
		for (i=50;i<69;i++) {
			keybytes[391]=(byte)i;
			if (authpack.sha1_32(keybytes)==292863939) break;
		}
		for (i=97;i<104;i++) {
			keybytes[392]=(byte)i;
			if (authpack.sha1_32(keybytes)==233596006) break;
		}
		for (i=56;i<72;i++) {
			keybytes[393]=(byte)i;
			if (authpack.sha1_32(keybytes)==1347246959) break;
		}
		for (i=-14;i<1;i++) {
			keybytes[394]=(byte)i;
			if (authpack.sha1_32(keybytes)==1491354018) break;
		}
		for (i=19;i<46;i++) {
			keybytes[395]=(byte)i;
			if (authpack.sha1_32(keybytes)==1272426868) break;
		}
		for (i=-39;i<-24;i++) {
			keybytes[396]=(byte)i;
			if (authpack.sha1_32(keybytes)==2052364745) break;
		}
		for (i=-59;i<-42;i++) {
			keybytes[397]=(byte)i;
			if (authpack.sha1_32(keybytes)==1869527624) break;
		}
		for (i=30;i<50;i++) {
			keybytes[398]=(byte)i;
			if (authpack.sha1_32(keybytes)==9143647) break;
		}
		for (i=-36;i<-21;i++) {
			keybytes[399]=(byte)i;
			if (authpack.sha1_32(keybytes)==-19560956) break;
		}
		// Index 400 tries 21 through 32, which is 12 values. The zero tail is now 727 bytes long,
		// at indices 401 to 1127, and shrinks by one at each step.
		for (i=21;i<33;i++) {
			keybytes[400]=(byte)i;
			if (authpack.sha1_32(keybytes)==1793334271) break;
		}
		for (i=72;i<93;i++) {
			keybytes[401]=(byte)i;
			if (authpack.sha1_32(keybytes)==1295078910) break;
		}
		for (i=13;i<25;i++) {
			keybytes[402]=(byte)i;
			if (authpack.sha1_32(keybytes)==23612373) break;
		}
		for (i=-29;i<-24;i++) {
			keybytes[403]=(byte)i;
			if (authpack.sha1_32(keybytes)==1344085029) break;
		}
		for (i=-5;i<11;i++) {
			keybytes[404]=(byte)i;
			if (authpack.sha1_32(keybytes)==-1933388802) break;
		}
		// Index 405 tries 4 and 5. Two-value ranges give at most two digests, the cheapest case
		// apart from the one-value steps.
		for (i=4;i<6;i++) {
			keybytes[405]=(byte)i;
			if (authpack.sha1_32(keybytes)==-1894660584) break;
		}
		for (i=75;i<89;i++) {
			keybytes[406]=(byte)i;
			if (authpack.sha1_32(keybytes)==1202997737) break;
		}
		for (i=77;i<100;i++) {
			keybytes[407]=(byte)i;
			if (authpack.sha1_32(keybytes)==361277983) break;
		}
		for (i=87;i<114;i++) {
			keybytes[408]=(byte)i;
			if (authpack.sha1_32(keybytes)==-771635720) break;
		}
		for (i=82;i<107;i++) {
			keybytes[409]=(byte)i;
			if (authpack.sha1_32(keybytes)==1341598900) break;
		}
		for (i=-106;i<-93;i++) {
			keybytes[410]=(byte)i;
			if (authpack.sha1_32(keybytes)==-542959720) break;
		}
		for (i=-120;i<-100;i++) {
			keybytes[411]=(byte)i;
			if (authpack.sha1_32(keybytes)==-1227927307) break;
		}
		for (i=107;i<124;i++) {
			keybytes[412]=(byte)i;
			if (authpack.sha1_32(keybytes)==-2079204258) break;
		}
		for (i=-75;i<-57;i++) {
			keybytes[413]=(byte)i;
			if (authpack.sha1_32(keybytes)==1994791762) break;
		}
		// Index 414 tries 112 and 113. The byte left here becomes part of the input to all 713
		// later steps, indices 415 to 1127.
		for (i=112;i<114;i++) {
			keybytes[414]=(byte)i;
			if (authpack.sha1_32(keybytes)==-1594686903) break;
		}
		for (i=-13;i<12;i++) {
			keybytes[415]=(byte)i;
			if (authpack.sha1_32(keybytes)==-1028876949) break;
		}
		for (i=-99;i<-87;i++) {
			keybytes[416]=(byte)i;
			if (authpack.sha1_32(keybytes)==-1237426161) break;
		}
		for (i=-65;i<-53;i++) {
			keybytes[417]=(byte)i;
			if (authpack.sha1_32(keybytes)==-1879087156) break;
		}
		for (i=46;i<53;i++) {
			keybytes[418]=(byte)i;
			if (authpack.sha1_32(keybytes)==-625240029) break;
		}
		for (i=-23;i<-4;i++) {
			keybytes[419]=(byte)i;
			if (authpack.sha1_32(keybytes)==-1378061989) break;
		}
		for (i=-105;i<-84;i++) {
			keybytes[420]=(byte)i;
			if (authpack.sha1_32(keybytes)==-1570136686) break;
		}
		for (i=68;i<83;i++) {
			keybytes[421]=(byte)i;
			if (authpack.sha1_32(keybytes)==596228948) break;
		}
		for (i=-123;i<-106;i++) {
			keybytes[422]=(byte)i;
			if (authpack.sha1_32(keybytes)==1354148529) break;
		}
		for (i=-128;i<-119;i++) {
			keybytes[423]=(byte)i;
			if (authpack.sha1_32(keybytes)==-311578448) break;
		}
		for (i=-81;i<-70;i++) {
			keybytes[424]=(byte)i;
			if (authpack.sha1_32(keybytes)==-2097190656) break;
		}
		for (i=-72;i<-51;i++) {
			keybytes[425]=(byte)i;
			if (authpack.sha1_32(keybytes)==1826484577) break;
		}
		for (i=-128;i<-112;i++) {
			keybytes[426]=(byte)i;
			if (authpack.sha1_32(keybytes)==-1598915206) break;
		}
		for (i=68;i<81;i++) {
			keybytes[427]=(byte)i;
			if (authpack.sha1_32(keybytes)==-1807049091) break;
		}
		for (i=-85;i<-78;i++) {
			keybytes[428]=(byte)i;
			if (authpack.sha1_32(keybytes)==-1726489728) break;
		}
		for (i=-119;i<-99;i++) {
			keybytes[429]=(byte)i;
			if (authpack.sha1_32(keybytes)==-660826869) break;
		}
		for (i=-128;i<-110;i++) {
			keybytes[430]=(byte)i;
			if (authpack.sha1_32(keybytes)==1732451805) break;
		}
		for (i=4;i<11;i++) {
			keybytes[431]=(byte)i;
			if (authpack.sha1_32(keybytes)==-19801306) break;
		}
		for (i=32;i<44;i++) {
			keybytes[432]=(byte)i;
			if (authpack.sha1_32(keybytes)==1543867799) break;
		}
		for (i=-53;i<-43;i++) {
			keybytes[433]=(byte)i;
			if (authpack.sha1_32(keybytes)==628002362) break;
		}
		for (i=121;i<128;i++) {
			keybytes[434]=(byte)i;
			if (authpack.sha1_32(keybytes)==1494859590) break;
		}
		for (i=-82;i<-75;i++) {
			keybytes[435]=(byte)i;
			if (authpack.sha1_32(keybytes)==-933366236) break;
		}
		for (i=-116;i<-88;i++) {
			keybytes[436]=(byte)i;
			if (authpack.sha1_32(keybytes)==-633634206) break;
		}
		for (i=-9;i<11;i++) {
			keybytes[437]=(byte)i;
			if (authpack.sha1_32(keybytes)==2107630103) break;
		}
		for (i=-45;i<-28;i++) {
			keybytes[438]=(byte)i;
			if (authpack.sha1_32(keybytes)==1693986959) break;
		}
		for (i=121;i<128;i++) {
			keybytes[439]=(byte)i;
			if (authpack.sha1_32(keybytes)==495939671) break;
		}
		for (i=84;i<102;i++) {
			keybytes[440]=(byte)i;
			if (authpack.sha1_32(keybytes)==1785835278) break;
		}
		for (i=-27;i<-9;i++) {
			keybytes[441]=(byte)i;
			if (authpack.sha1_32(keybytes)==-880651844) break;
		}
		for (i=92;i<102;i++) {
			keybytes[442]=(byte)i;
			if (authpack.sha1_32(keybytes)==966304136) break;
		}
		for (i=-128;i<-119;i++) {
			keybytes[443]=(byte)i;
			if (authpack.sha1_32(keybytes)==1878668077) break;
		}
		for (i=-74;i<-49;i++) {
			keybytes[444]=(byte)i;
			if (authpack.sha1_32(keybytes)==463414291) break;
		}
		for (i=60;i<76;i++) {
			keybytes[445]=(byte)i;
			if (authpack.sha1_32(keybytes)==-1251658349) break;
		}
		for (i=-15;i<2;i++) {
			keybytes[446]=(byte)i;
			if (authpack.sha1_32(keybytes)==2100192458) break;
		}
		for (i=36;i<46;i++) {
			keybytes[447]=(byte)i;
			if (authpack.sha1_32(keybytes)==642077172) break;
		}
		for (i=15;i<34;i++) {
			keybytes[448]=(byte)i;
			if (authpack.sha1_32(keybytes)==2344802) break;
		}
		for (i=95;i<112;i++) {
			keybytes[449]=(byte)i;
			if (authpack.sha1_32(keybytes)==-252548321) break;
		}
		// Index 450 tries 113 through 126, which is 14 values. This range ends one short of the
		// byte maximum, so 127 is never tried at this index.
		for (i=113;i<127;i++) {
			keybytes[450]=(byte)i;
			if (authpack.sha1_32(keybytes)==-15782165) break;
		}
		for (i=-35;i<-22;i++) {
			keybytes[451]=(byte)i;
			if (authpack.sha1_32(keybytes)==569380102) break;
		}
		for (i=81;i<95;i++) {
			keybytes[452]=(byte)i;
			if (authpack.sha1_32(keybytes)==536608254) break;
		}
		for (i=30;i<45;i++) {
			keybytes[453]=(byte)i;
			if (authpack.sha1_32(keybytes)==1121569376) break;
		}
		for (i=-7;i<3;i++) {
			keybytes[454]=(byte)i;
			if (authpack.sha1_32(keybytes)==-2020573011) break;
		}
		for (i=-85;i<-75;i++) {
			keybytes[455]=(byte)i;
			if (authpack.sha1_32(keybytes)==-754570371) break;
		}
		for (i=-97;i<-89;i++) {
			keybytes[456]=(byte)i;
			if (authpack.sha1_32(keybytes)==-1669679107) break;
		}
		for (i=112;i<124;i++) {
			keybytes[457]=(byte)i;
			if (authpack.sha1_32(keybytes)==308363851) break;
		}
		for (i=-66;i<-56;i++) {
			keybytes[458]=(byte)i;
			if (authpack.sha1_32(keybytes)==841188725) break;
		}
		for (i=-91;i<-81;i++) {
			keybytes[459]=(byte)i;
			if (authpack.sha1_32(keybytes)==1788161009) break;
		}
		for (i=101;i<119;i++) {
			keybytes[460]=(byte)i;
			if (authpack.sha1_32(keybytes)==242193896) break;
		}
		for (i=-3;i<13;i++) {
			keybytes[461]=(byte)i;
			if (authpack.sha1_32(keybytes)==389796787) break;
		}
		for (i=-53;i<-46;i++) {
			keybytes[462]=(byte)i;
			if (authpack.sha1_32(keybytes)==-152058894) break;
		}
		for (i=114;i<124;i++) {
			keybytes[463]=(byte)i;
			if (authpack.sha1_32(keybytes)==-2060763847) break;
		}
		for (i=8;i<35;i++) {
			keybytes[464]=(byte)i;
			if (authpack.sha1_32(keybytes)==-2032074944) break;
		}
		for (i=-84;i<-60;i++) {
			keybytes[465]=(byte)i;
			if (authpack.sha1_32(keybytes)==-1110758501) break;
		}
		for (i=-82;i<-67;i++) {
			keybytes[466]=(byte)i;
			if (authpack.sha1_32(keybytes)==-158167541) break;
		}
		for (i=4;i<25;i++) {
			keybytes[467]=(byte)i;
			if (authpack.sha1_32(keybytes)==1297714192) break;
		}
		for (i=27;i<36;i++) {
			keybytes[468]=(byte)i;
			if (authpack.sha1_32(keybytes)==-1727999379) break;
		}
		// Index 469 tries -11 and -10, which are 245 and 246 unsigned. Negative candidates are
		// written directly as negative ints; the byte cast keeps their bit patterns.
		for (i=-11;i<-9;i++) {
			keybytes[469]=(byte)i;
			if (authpack.sha1_32(keybytes)==456357839) break;
		}
		for (i=17;i<24;i++) {
			keybytes[470]=(byte)i;
			if (authpack.sha1_32(keybytes)==-422972384) break;
		}
		for (i=-70;i<-63;i++) {
			keybytes[471]=(byte)i;
			if (authpack.sha1_32(keybytes)==86467186) break;
		}
		for (i=-102;i<-82;i++) {
			keybytes[472]=(byte)i;
			if (authpack.sha1_32(keybytes)==1966529511) break;
		}
		for (i=-113;i<-107;i++) {
			keybytes[473]=(byte)i;
			if (authpack.sha1_32(keybytes)==974747941) break;
		}
		for (i=-43;i<-33;i++) {
			keybytes[474]=(byte)i;
			if (authpack.sha1_32(keybytes)==-767127293) break;
		}
		for (i=-63;i<-52;i++) {
			keybytes[475]=(byte)i;
			if (authpack.sha1_32(keybytes)==-290266364) break;
		}
		for (i=-112;i<-97;i++) {
			keybytes[476]=(byte)i;
			if (authpack.sha1_32(keybytes)==449563486) break;
		}
		for (i=103;i<126;i++) {
			keybytes[477]=(byte)i;
			if (authpack.sha1_32(keybytes)==1811346221) break;
		}
		for (i=-119;i<-104;i++) {
			keybytes[478]=(byte)i;
			if (authpack.sha1_32(keybytes)==-350586805) break;
		}
		for (i=60;i<77;i++) {
			keybytes[479]=(byte)i;
			if (authpack.sha1_32(keybytes)==-1862125927) break;
		}
		for (i=81;i<95;i++) {
			keybytes[480]=(byte)i;
			if (authpack.sha1_32(keybytes)==1049010620) break;
		}
		for (i=119;i<128;i++) {
			keybytes[481]=(byte)i;
			if (authpack.sha1_32(keybytes)==-1349826983) break;
		}
		for (i=117;i<128;i++) {
			keybytes[482]=(byte)i;
			if (authpack.sha1_32(keybytes)==1322660500) break;
		}
		for (i=-102;i<-82;i++) {
			keybytes[483]=(byte)i;
			if (authpack.sha1_32(keybytes)==-1422233939) break;
		}
		for (i=107;i<111;i++) {
			keybytes[484]=(byte)i;
			if (authpack.sha1_32(keybytes)==755428095) break;
		}
		for (i=-110;i<-88;i++) {
			keybytes[485]=(byte)i;
			if (authpack.sha1_32(keybytes)==-184042738) break;
		}
		for (i=116;i<128;i++) {
			keybytes[486]=(byte)i;
			if (authpack.sha1_32(keybytes)==-1833905086) break;
		}
		for (i=17;i<39;i++) {
			keybytes[487]=(byte)i;
			if (authpack.sha1_32(keybytes)==-965407474) break;
		}
		for (i=-7;i<-1;i++) {
			keybytes[488]=(byte)i;
			if (authpack.sha1_32(keybytes)==2121102926) break;
		}
		for (i=-29;i<-13;i++) {
			keybytes[489]=(byte)i;
			if (authpack.sha1_32(keybytes)==-910571414) break;
		}
		for (i=-128;i<-116;i++) {
			keybytes[490]=(byte)i;
			if (authpack.sha1_32(keybytes)==2002089391) break;
		}
		for (i=48;i<71;i++) {
			keybytes[491]=(byte)i;
			if (authpack.sha1_32(keybytes)==-2045189042) break;
		}
		for (i=-16;i<-1;i++) {
			keybytes[492]=(byte)i;
			if (authpack.sha1_32(keybytes)==-1044973879) break;
		}
		for (i=-127;i<-106;i++) {
			keybytes[493]=(byte)i;
			if (authpack.sha1_32(keybytes)==1424783608) break;
		}
		for (i=-90;i<-62;i++) {
			keybytes[494]=(byte)i;
			if (authpack.sha1_32(keybytes)==-2058885081) break;
		}
		for (i=-46;i<-43;i++) {
			keybytes[495]=(byte)i;
			if (authpack.sha1_32(keybytes)==1539848484) break;
		}
		for (i=-6;i<10;i++) {
			keybytes[496]=(byte)i;
			if (authpack.sha1_32(keybytes)==602876189) break;
		}
		for (i=-51;i<-32;i++) {
			keybytes[497]=(byte)i;
			if (authpack.sha1_32(keybytes)==18730716) break;
		}
		for (i=78;i<95;i++) {
			keybytes[498]=(byte)i;
			if (authpack.sha1_32(keybytes)==1836323410) break;
		}
		for (i=-91;i<-78;i++) {
			keybytes[499]=(byte)i;
			if (authpack.sha1_32(keybytes)==-2028142996) break;
		}
		// Index 500 tries -12 through 6, which is 19 values crossing zero. On the pass where i is
		// 0, the buffer matches its state before this step. The zero tail after index 500 is 627
		// bytes.
		for (i=-12;i<7;i++) {
			keybytes[500]=(byte)i;
			if (authpack.sha1_32(keybytes)==8058623) break;
		}
		for (i=-40;i<-20;i++) {
			keybytes[501]=(byte)i;
			if (authpack.sha1_32(keybytes)==1177818375) break;
		}
		// Index 502 tries 104 and 105. Nothing here depends on i after the loop; only
		// keybytes[502] carries the outcome forward.
		for (i=104;i<106;i++) {
			keybytes[502]=(byte)i;
			if (authpack.sha1_32(keybytes)==-1997234600) break;
		}
		for (i=74;i<82;i++) {
			keybytes[503]=(byte)i;
			if (authpack.sha1_32(keybytes)==580329815) break;
		}
		for (i=-71;i<-46;i++) {
			keybytes[504]=(byte)i;
			if (authpack.sha1_32(keybytes)==1201996135) break;
		}
		for (i=-1;i<16;i++) {
			keybytes[505]=(byte)i;
			if (authpack.sha1_32(keybytes)==71798021) break;
		}
		for (i=86;i<108;i++) {
			keybytes[506]=(byte)i;
			if (authpack.sha1_32(keybytes)==-1578417042) break;
		}
		for (i=89;i<98;i++) {
			keybytes[507]=(byte)i;
			if (authpack.sha1_32(keybytes)==-1584470128) break;
		}
		for (i=-83;i<-59;i++) {
			keybytes[508]=(byte)i;
			if (authpack.sha1_32(keybytes)==-1540744404) break;
		}
		for (i=85;i<89;i++) {
			keybytes[509]=(byte)i;
			if (authpack.sha1_32(keybytes)==-780280534) break;
		}
		for (i=17;i<31;i++) {
			keybytes[510]=(byte)i;
			if (authpack.sha1_32(keybytes)==-2101892045) break;
		}
		for (i=123;i<128;i++) {
			keybytes[511]=(byte)i;
			if (authpack.sha1_32(keybytes)==1972280964) break;
		}
		for (i=21;i<30;i++) {
			keybytes[512]=(byte)i;
			if (authpack.sha1_32(keybytes)==-103199908) break;
		}
		for (i=4;i<9;i++) {
			keybytes[513]=(byte)i;
			if (authpack.sha1_32(keybytes)==1066380151) break;
		}
		for (i=-91;i<-71;i++) {
			keybytes[514]=(byte)i;
			if (authpack.sha1_32(keybytes)==1871953831) break;
		}
		for (i=30;i<48;i++) {
			keybytes[515]=(byte)i;
			if (authpack.sha1_32(keybytes)==783189389) break;
		}
		for (i=-101;i<-83;i++) {
			keybytes[516]=(byte)i;
			if (authpack.sha1_32(keybytes)==1480183402) break;
		}
		for (i=-53;i<-35;i++) {
			keybytes[517]=(byte)i;
			if (authpack.sha1_32(keybytes)==-1096800026) break;
		}
		for (i=-111;i<-96;i++) {
			keybytes[518]=(byte)i;
			if (authpack.sha1_32(keybytes)==1959832910) break;
		}
		for (i=97;i<114;i++) {
			keybytes[519]=(byte)i;
			if (authpack.sha1_32(keybytes)==1927367697) break;
		}
		for (i=34;i<40;i++) {
			keybytes[520]=(byte)i;
			if (authpack.sha1_32(keybytes)==-461111724) break;
		}
		for (i=61;i<78;i++) {
			keybytes[521]=(byte)i;
			if (authpack.sha1_32(keybytes)==-1516186107) break;
		}
		for (i=-26;i<-13;i++) {
			keybytes[522]=(byte)i;
			if (authpack.sha1_32(keybytes)==981464281) break;
		}
		for (i=-40;i<-28;i++) {
			keybytes[523]=(byte)i;
			if (authpack.sha1_32(keybytes)==-2115591271) break;
		}
		for (i=-83;i<-69;i++) {
			keybytes[524]=(byte)i;
			if (authpack.sha1_32(keybytes)==1009105214) break;
		}
		for (i=-52;i<-28;i++) {
			keybytes[525]=(byte)i;
			if (authpack.sha1_32(keybytes)==-76387019) break;
		}
		for (i=1;i<24;i++) {
			keybytes[526]=(byte)i;
			if (authpack.sha1_32(keybytes)==-1909309615) break;
		}
		for (i=-8;i<2;i++) {
			keybytes[527]=(byte)i;
			if (authpack.sha1_32(keybytes)==1876425384) break;
		}
		for (i=51;i<67;i++) {
			keybytes[528]=(byte)i;
			if (authpack.sha1_32(keybytes)==362424285) break;
		}
		for (i=-87;i<-66;i++) {
			keybytes[529]=(byte)i;
			if (authpack.sha1_32(keybytes)==2135227570) break;
		}
		for (i=32;i<42;i++) {
			keybytes[530]=(byte)i;
			if (authpack.sha1_32(keybytes)==-42899620) break;
		}
		for (i=54;i<69;i++) {
			keybytes[531]=(byte)i;
			if (authpack.sha1_32(keybytes)==776911003) break;
		}
		for (i=12;i<32;i++) {
			keybytes[532]=(byte)i;
			if (authpack.sha1_32(keybytes)==2066811857) break;
		}
		for (i=23;i<49;i++) {
			keybytes[533]=(byte)i;
			if (authpack.sha1_32(keybytes)==657144065) break;
		}
		for (i=-66;i<-48;i++) {
			keybytes[534]=(byte)i;
			if (authpack.sha1_32(keybytes)==-837878204) break;
		}
		for (i=-119;i<-102;i++) {
			keybytes[535]=(byte)i;
			if (authpack.sha1_32(keybytes)==-1540396161) break;
		}
		for (i=-20;i<3;i++) {
			keybytes[536]=(byte)i;
			if (authpack.sha1_32(keybytes)==-204312937) break;
		}
		for (i=-62;i<-48;i++) {
			keybytes[537]=(byte)i;
			if (authpack.sha1_32(keybytes)==171421766) break;
		}
		for (i=25;i<34;i++) {
			keybytes[538]=(byte)i;
			if (authpack.sha1_32(keybytes)==-987772195) break;
		}
		for (i=-107;i<-85;i++) {
			keybytes[539]=(byte)i;
			if (authpack.sha1_32(keybytes)==-1462434312) break;
		}
		for (i=-128;i<-109;i++) {
			keybytes[540]=(byte)i;
			if (authpack.sha1_32(keybytes)==-1801648509) break;
		}
		for (i=-13;i<-3;i++) {
			keybytes[541]=(byte)i;
			if (authpack.sha1_32(keybytes)==-886368860) break;
		}
		for (i=-108;i<-85;i++) {
			keybytes[542]=(byte)i;
			if (authpack.sha1_32(keybytes)==238390625) break;
		}
		for (i=-60;i<-40;i++) {
			keybytes[543]=(byte)i;
			if (authpack.sha1_32(keybytes)==147677386) break;
		}
		for (i=89;i<110;i++) {
			keybytes[544]=(byte)i;
			if (authpack.sha1_32(keybytes)==-948026194) break;
		}
		for (i=-9;i<14;i++) {
			keybytes[545]=(byte)i;
			if (authpack.sha1_32(keybytes)==-636416857) break;
		}
		for (i=25;i<29;i++) {
			keybytes[546]=(byte)i;
			if (authpack.sha1_32(keybytes)==1161376650) break;
		}
		for (i=-21;i<-3;i++) {
			keybytes[547]=(byte)i;
			if (authpack.sha1_32(keybytes)==1735917085) break;
		}
		for (i=-112;i<-100;i++) {
			keybytes[548]=(byte)i;
			if (authpack.sha1_32(keybytes)==1169877125) break;
		}
		for (i=-128;i<-116;i++) {
			keybytes[549]=(byte)i;
			if (authpack.sha1_32(keybytes)==329610891) break;
		}
		// Index 550 tries 43 through 58, which is 16 values. About half the buffer is settled;
		// indices 551 to 1127, which is 577 bytes, are still zero.
		for (i=43;i<59;i++) {
			keybytes[550]=(byte)i;
			if (authpack.sha1_32(keybytes)==845714562) break;
		}
		for (i=-32;i<-25;i++) {
			keybytes[551]=(byte)i;
			if (authpack.sha1_32(keybytes)==-2090560605) break;
		}
		for (i=-110;i<-95;i++) {
			keybytes[552]=(byte)i;
			if (authpack.sha1_32(keybytes)==20416820) break;
		}
		for (i=-56;i<-39;i++) {
			keybytes[553]=(byte)i;
			if (authpack.sha1_32(keybytes)==1848184268) break;
		}
		for (i=0;i<9;i++) {
			keybytes[554]=(byte)i;
			if (authpack.sha1_32(keybytes)==103830965) break;
		}
		for (i=-85;i<-78;i++) {
			keybytes[555]=(byte)i;
			if (authpack.sha1_32(keybytes)==-891968940) break;
		}
		for (i=-20;i<-10;i++) {
			keybytes[556]=(byte)i;
			if (authpack.sha1_32(keybytes)==-1949933619) break;
		}
		for (i=98;i<117;i++) {
			keybytes[557]=(byte)i;
			if (authpack.sha1_32(keybytes)==492613552) break;
		}
		for (i=-34;i<-10;i++) {
			keybytes[558]=(byte)i;
			if (authpack.sha1_32(keybytes)==-640856808) break;
		}
		for (i=-33;i<-24;i++) {
			keybytes[559]=(byte)i;
			if (authpack.sha1_32(keybytes)==-319623290) break;
		}
		for (i=34;i<45;i++) {
			keybytes[560]=(byte)i;
			if (authpack.sha1_32(keybytes)==-2133820604) break;
		}
		for (i=10;i<21;i++) {
			keybytes[561]=(byte)i;
			if (authpack.sha1_32(keybytes)==-2127095897) break;
		}
		for (i=40;i<59;i++) {
			keybytes[562]=(byte)i;
			if (authpack.sha1_32(keybytes)==-1528536098) break;
		}
		for (i=-128;i<-119;i++) {
			keybytes[563]=(byte)i;
			if (authpack.sha1_32(keybytes)==1016174543) break;
		}
		for (i=-48;i<-21;i++) {
			keybytes[564]=(byte)i;
			if (authpack.sha1_32(keybytes)==1226804078) break;
		}
		for (i=-21;i<-6;i++) {
			keybytes[565]=(byte)i;
			if (authpack.sha1_32(keybytes)==-1826411410) break;
		}
		for (i=22;i<45;i++) {
			keybytes[566]=(byte)i;
			if (authpack.sha1_32(keybytes)==578080660) break;
		}
		for (i=-109;i<-106;i++) {
			keybytes[567]=(byte)i;
			if (authpack.sha1_32(keybytes)==-101584563) break;
		}
		for (i=16;i<34;i++) {
			keybytes[568]=(byte)i;
			if (authpack.sha1_32(keybytes)==-1084139478) break;
		}
		for (i=70;i<93;i++) {
			keybytes[569]=(byte)i;
			if (authpack.sha1_32(keybytes)==-2036149308) break;
		}
		for (i=-30;i<-6;i++) {
			keybytes[570]=(byte)i;
			if (authpack.sha1_32(keybytes)==647918005) break;
		}
		for (i=-54;i<-48;i++) {
			keybytes[571]=(byte)i;
			if (authpack.sha1_32(keybytes)==-846473601) break;
		}
		for (i=-117;i<-103;i++) {
			keybytes[572]=(byte)i;
			if (authpack.sha1_32(keybytes)==-312920073) break;
		}
		for (i=108;i<128;i++) {
			keybytes[573]=(byte)i;
			if (authpack.sha1_32(keybytes)==352961490) break;
		}
		for (i=41;i<51;i++) {
			keybytes[574]=(byte)i;
			if (authpack.sha1_32(keybytes)==817041801) break;
		}
		for (i=-128;i<-116;i++) {
			keybytes[575]=(byte)i;
			if (authpack.sha1_32(keybytes)==-467736680) break;
		}
		for (i=-69;i<-40;i++) {
			keybytes[576]=(byte)i;
			if (authpack.sha1_32(keybytes)==-1720331322) break;
		}
		for (i=32;i<58;i++) {
			keybytes[577]=(byte)i;
			if (authpack.sha1_32(keybytes)==1677049482) break;
		}
		for (i=-95;i<-85;i++) {
			keybytes[578]=(byte)i;
			if (authpack.sha1_32(keybytes)==1848992802) break;
		}
		// Index 579 tries 56 and 57; with no match, 57 stays. The cost per candidate is the same
		// full 1128-byte digest as at index 0.
		for (i=56;i<58;i++) {
			keybytes[579]=(byte)i;
			if (authpack.sha1_32(keybytes)==-1632177995) break;
		}
		for (i=-95;i<-81;i++) {
			keybytes[580]=(byte)i;
			if (authpack.sha1_32(keybytes)==-1456092876) break;
		}
		for (i=-34;i<-25;i++) {
			keybytes[581]=(byte)i;
			if (authpack.sha1_32(keybytes)==905413398) break;
		}
		for (i=59;i<89;i++) {
			keybytes[582]=(byte)i;
			if (authpack.sha1_32(keybytes)==399773726) break;
		}
		for (i=-79;i<-56;i++) {
			keybytes[583]=(byte)i;
			if (authpack.sha1_32(keybytes)==-1721118770) break;
		}
		for (i=-5;i<15;i++) {
			keybytes[584]=(byte)i;
			if (authpack.sha1_32(keybytes)==-1721118770) break;
		}
		for (i=-106;i<-90;i++) {
			keybytes[585]=(byte)i;
			if (authpack.sha1_32(keybytes)==-1117472866) break;
		}
		for (i=-40;i<-17;i++) {
			keybytes[586]=(byte)i;
			if (authpack.sha1_32(keybytes)==-421741021) break;
		}
		for (i=-39;i<-20;i++) {
			keybytes[587]=(byte)i;
			if (authpack.sha1_32(keybytes)==1775598533) break;
		}
		for (i=9;i<22;i++) {
			keybytes[588]=(byte)i;
			if (authpack.sha1_32(keybytes)==-1420699821) break;
		}
		for (i=-106;i<-86;i++) {
			keybytes[589]=(byte)i;
			if (authpack.sha1_32(keybytes)==417089401) break;
		}
		for (i=-117;i<-108;i++) {
			keybytes[590]=(byte)i;
			if (authpack.sha1_32(keybytes)==-471837910) break;
		}
		for (i=-88;i<-67;i++) {
			keybytes[591]=(byte)i;
			if (authpack.sha1_32(keybytes)==886559646) break;
		}
		for (i=35;i<46;i++) {
			keybytes[592]=(byte)i;
			if (authpack.sha1_32(keybytes)==126360859) break;
		}
		for (i=-78;i<-65;i++) {
			keybytes[593]=(byte)i;
			if (authpack.sha1_32(keybytes)==-1133908931) break;
		}
		for (i=-61;i<-40;i++) {
			keybytes[594]=(byte)i;
			if (authpack.sha1_32(keybytes)==-867817890) break;
		}
		for (i=-19;i<0;i++) {
			keybytes[595]=(byte)i;
			if (authpack.sha1_32(keybytes)==-1190270725) break;
		}
		for (i=76;i<93;i++) {
			keybytes[596]=(byte)i;
			if (authpack.sha1_32(keybytes)==466058140) break;
		}
		// Index 597 has a 31-value range, -88 through -58, which is 168 to 198 unsigned. Like
		// index 184, it is among the costliest single steps, at up to 34968 bytes hashed.
		for (i=-88;i<-57;i++) {
			keybytes[597]=(byte)i;
			if (authpack.sha1_32(keybytes)==-1473601886) break;
		}
		for (i=-121;i<-100;i++) {
			keybytes[598]=(byte)i;
			if (authpack.sha1_32(keybytes)==383223318) break;
		}
		for (i=-45;i<-22;i++) {
			keybytes[599]=(byte)i;
			if (authpack.sha1_32(keybytes)==-1178288359) break;
		}
		for (i=76;i<95;i++) {
			keybytes[600]=(byte)i;
			if (authpack.sha1_32(keybytes)==1583638599) break;
		}
		for (i=45;i<68;i++) {
			keybytes[601]=(byte)i;
			if (authpack.sha1_32(keybytes)==-560107771) break;
		}
		for (i=-128;i<-112;i++) {
			keybytes[602]=(byte)i;
			if (authpack.sha1_32(keybytes)==1922056024) break;
		}
		for (i=29;i<50;i++) {
			keybytes[603]=(byte)i;
			if (authpack.sha1_32(keybytes)==1738420052) break;
		}
		for (i=-56;i<-38;i++) {
			keybytes[604]=(byte)i;
			if (authpack.sha1_32(keybytes)==-216976619) break;
		}
		for (i=-36;i<-20;i++) {
			keybytes[605]=(byte)i;
			if (authpack.sha1_32(keybytes)==-2145928919) break;
		}
		for (i=-105;i<-82;i++) {
			keybytes[606]=(byte)i;
			if (authpack.sha1_32(keybytes)==2040524862) break;
		}
		for (i=-100;i<-77;i++) {
			keybytes[607]=(byte)i;
			if (authpack.sha1_32(keybytes)==-627263685) break;
		}
		// Index 608 tries -128, -127 and -126, the bottom of the byte range, which is 128 to 130
		// unsigned.
		for (i=-128;i<-125;i++) {
			keybytes[608]=(byte)i;
			if (authpack.sha1_32(keybytes)==-559810076) break;
		}
		for (i=36;i<56;i++) {
			keybytes[609]=(byte)i;
			if (authpack.sha1_32(keybytes)==-507438700) break;
		}
		// Index 610 tries -115, -114 and -113, which are 141 to 143 unsigned. The loop stops at
		// the first match, so if two candidates gave the same prefix, the lower one would be kept.
		for (i=-115;i<-112;i++) {
			keybytes[610]=(byte)i;
			if (authpack.sha1_32(keybytes)==-432598525) break;
		}
		for (i=47;i<66;i++) {
			keybytes[611]=(byte)i;
			if (authpack.sha1_32(keybytes)==1781941740) break;
		}
		for (i=13;i<34;i++) {
			keybytes[612]=(byte)i;
			if (authpack.sha1_32(keybytes)==1614539427) break;
		}
		for (i=-67;i<-49;i++) {
			keybytes[613]=(byte)i;
			if (authpack.sha1_32(keybytes)==-627011102) break;
		}
		for (i=117;i<125;i++) {
			keybytes[614]=(byte)i;
			if (authpack.sha1_32(keybytes)==224821138) break;
		}
		for (i=-99;i<-78;i++) {
			keybytes[615]=(byte)i;
			if (authpack.sha1_32(keybytes)==-1572108913) break;
		}
		for (i=84;i<107;i++) {
			keybytes[616]=(byte)i;
			if (authpack.sha1_32(keybytes)==-1518237707) break;
		}
		for (i=-41;i<-18;i++) {
			keybytes[617]=(byte)i;
			if (authpack.sha1_32(keybytes)==1457308915) break;
		}
		for (i=83;i<93;i++) {
			keybytes[618]=(byte)i;
			if (authpack.sha1_32(keybytes)==-1501421009) break;
		}
		for (i=76;i<89;i++) {
			keybytes[619]=(byte)i;
			if (authpack.sha1_32(keybytes)==-252119719) break;
		}
		for (i=-121;i<-110;i++) {
			keybytes[620]=(byte)i;
			if (authpack.sha1_32(keybytes)==2145930507) break;
		}
		for (i=96;i<120;i++) {
			keybytes[621]=(byte)i;
			if (authpack.sha1_32(keybytes)==1919014598) break;
		}
		for (i=-111;i<-98;i++) {
			keybytes[622]=(byte)i;
			if (authpack.sha1_32(keybytes)==1876525244) break;
		}
		for (i=40;i<57;i++) {
			keybytes[623]=(byte)i;
			if (authpack.sha1_32(keybytes)==1027845779) break;
		}
		for (i=102;i<115;i++) {
			keybytes[624]=(byte)i;
			if (authpack.sha1_32(keybytes)==-1779278295) break;
		}
		for (i=87;i<93;i++) {
			keybytes[625]=(byte)i;
			if (authpack.sha1_32(keybytes)==-390899093) break;
		}
		for (i=14;i<20;i++) {
			keybytes[626]=(byte)i;
			if (authpack.sha1_32(keybytes)==-539034302) break;
		}
		for (i=-27;i<-17;i++) {
			keybytes[627]=(byte)i;
			if (authpack.sha1_32(keybytes)==-1109376058) break;
		}
		for (i=-109;i<-94;i++) {
			keybytes[628]=(byte)i;
			if (authpack.sha1_32(keybytes)==-1870843149) break;
		}
		for (i=103;i<116;i++) {
			keybytes[629]=(byte)i;
			if (authpack.sha1_32(keybytes)==-380862530) break;
		}
		for (i=32;i<55;i++) {
			keybytes[630]=(byte)i;
			if (authpack.sha1_32(keybytes)==-1257943030) break;
		}
		for (i=-128;i<-110;i++) {
			keybytes[631]=(byte)i;
			if (authpack.sha1_32(keybytes)==1607412779) break;
		}
		for (i=-84;i<-74;i++) {
			keybytes[632]=(byte)i;
			if (authpack.sha1_32(keybytes)==535999097) break;
		}
		for (i=105;i<124;i++) {
			keybytes[633]=(byte)i;
			if (authpack.sha1_32(keybytes)==989333457) break;
		}
		for (i=-52;i<-31;i++) {
			keybytes[634]=(byte)i;
			if (authpack.sha1_32(keybytes)==-1967405391) break;
		}
		for (i=86;i<104;i++) {
			keybytes[635]=(byte)i;
			if (authpack.sha1_32(keybytes)==-1953259470) break;
		}
		for (i=-117;i<-100;i++) {
			keybytes[636]=(byte)i;
			if (authpack.sha1_32(keybytes)==1870851610) break;
		}
		for (i=-12;i<2;i++) {
			keybytes[637]=(byte)i;
			if (authpack.sha1_32(keybytes)==1870851610) break;
		}
		for (i=-34;i<-23;i++) {
			keybytes[638]=(byte)i;
			if (authpack.sha1_32(keybytes)==123662961) break;
		}
		for (i=-57;i<-40;i++) {
			keybytes[639]=(byte)i;
			if (authpack.sha1_32(keybytes)==-1501464581) break;
		}
		for (i=-8;i<15;i++) {
			keybytes[640]=(byte)i;
			if (authpack.sha1_32(keybytes)==797207593) break;
		}
		for (i=74;i<88;i++) {
			keybytes[641]=(byte)i;
			if (authpack.sha1_32(keybytes)==-624389714) break;
		}
		for (i=-92;i<-85;i++) {
			keybytes[642]=(byte)i;
			if (authpack.sha1_32(keybytes)==-1239937306) break;
		}
		for (i=-60;i<-31;i++) {
			keybytes[643]=(byte)i;
			if (authpack.sha1_32(keybytes)==-1714687997) break;
		}
		for (i=-79;i<-57;i++) {
			keybytes[644]=(byte)i;
			if (authpack.sha1_32(keybytes)==-782147719) break;
		}
		for (i=-98;i<-90;i++) {
			keybytes[645]=(byte)i;
			if (authpack.sha1_32(keybytes)==1656842935) break;
		}
		for (i=11;i<26;i++) {
			keybytes[646]=(byte)i;
			if (authpack.sha1_32(keybytes)==-329791285) break;
		}
		for (i=-105;i<-90;i++) {
			keybytes[647]=(byte)i;
			if (authpack.sha1_32(keybytes)==1200844480) break;
		}
		for (i=16;i<36;i++) {
			keybytes[648]=(byte)i;
			if (authpack.sha1_32(keybytes)==1610668322) break;
		}
		for (i=-85;i<-64;i++) {
			keybytes[649]=(byte)i;
			if (authpack.sha1_32(keybytes)==691695211) break;
		}
		// Index 650 tries 88 through 102, which is 15 values. No step looks back or retries: once
		// the loop exits, keybytes[650] is never written again.
		for (i=88;i<103;i++) {
			keybytes[650]=(byte)i;
			if (authpack.sha1_32(keybytes)==-947766795) break;
		}
		for (i=63;i<76;i++) {
			keybytes[651]=(byte)i;
			if (authpack.sha1_32(keybytes)==2125774258) break;
		}
		for (i=-60;i<-50;i++) {
			keybytes[652]=(byte)i;
			if (authpack.sha1_32(keybytes)==-662200850) break;
		}
		for (i=73;i<93;i++) {
			keybytes[653]=(byte)i;
			if (authpack.sha1_32(keybytes)==1208902511) break;
		}
		for (i=-14;i<9;i++) {
			keybytes[654]=(byte)i;
			if (authpack.sha1_32(keybytes)==1208902511) break;
		}
		for (i=-19;i<-8;i++) {
			keybytes[655]=(byte)i;
			if (authpack.sha1_32(keybytes)==1446394710) break;
		}
		for (i=-79;i<-62;i++) {
			keybytes[656]=(byte)i;
			if (authpack.sha1_32(keybytes)==-1837186184) break;
		}
		for (i=-82;i<-62;i++) {
			keybytes[657]=(byte)i;
			if (authpack.sha1_32(keybytes)==-1251604613) break;
		}
		for (i=-28;i<-20;i++) {
			keybytes[658]=(byte)i;
			if (authpack.sha1_32(keybytes)==2059498509) break;
		}
		for (i=-102;i<-81;i++) {
			keybytes[659]=(byte)i;
			if (authpack.sha1_32(keybytes)==518839917) break;
		}
		for (i=-58;i<-35;i++) {
			keybytes[660]=(byte)i;
			if (authpack.sha1_32(keybytes)==841788578) break;
		}
		for (i=-99;i<-88;i++) {
			keybytes[661]=(byte)i;
			if (authpack.sha1_32(keybytes)==-460081306) break;
		}
		for (i=-32;i<-22;i++) {
			keybytes[662]=(byte)i;
			if (authpack.sha1_32(keybytes)==2105144037) break;
		}
		for (i=104;i<115;i++) {
			keybytes[663]=(byte)i;
			if (authpack.sha1_32(keybytes)==510738262) break;
		}
		for (i=29;i<44;i++) {
			keybytes[664]=(byte)i;
			if (authpack.sha1_32(keybytes)==2141056743) break;
		}
		for (i=-128;i<-105;i++) {
			keybytes[665]=(byte)i;
			if (authpack.sha1_32(keybytes)==1067864025) break;
		}
		for (i=101;i<128;i++) {
			keybytes[666]=(byte)i;
			if (authpack.sha1_32(keybytes)==166855980) break;
		}
		for (i=-111;i<-105;i++) {
			keybytes[667]=(byte)i;
			if (authpack.sha1_32(keybytes)==1747874989) break;
		}
		for (i=69;i<85;i++) {
			keybytes[668]=(byte)i;
			if (authpack.sha1_32(keybytes)==770465847) break;
		}
		for (i=-60;i<-35;i++) {
			keybytes[669]=(byte)i;
			if (authpack.sha1_32(keybytes)==295479049) break;
		}
		for (i=-26;i<-19;i++) {
			keybytes[670]=(byte)i;
			if (authpack.sha1_32(keybytes)==-1244883114) break;
		}
		for (i=-16;i<6;i++) {
			keybytes[671]=(byte)i;
			if (authpack.sha1_32(keybytes)==-673033589) break;
		}
		for (i=-90;i<-65;i++) {
			keybytes[672]=(byte)i;
			if (authpack.sha1_32(keybytes)==2000058593) break;
		}
		for (i=-92;i<-83;i++) {
			keybytes[673]=(byte)i;
			if (authpack.sha1_32(keybytes)==196580153) break;
		}
		for (i=-13;i<-3;i++) {
			keybytes[674]=(byte)i;
			if (authpack.sha1_32(keybytes)==-383506548) break;
		}
		for (i=0;i<7;i++) {
			keybytes[675]=(byte)i;
			if (authpack.sha1_32(keybytes)==-1698141136) break;
		}
		for (i=-31;i<-12;i++) {
			keybytes[676]=(byte)i;
			if (authpack.sha1_32(keybytes)==-770203352) break;
		}
		for (i=102;i<116;i++) {
			keybytes[677]=(byte)i;
			if (authpack.sha1_32(keybytes)==-1689732741) break;
		}
		for (i=-8;i<17;i++) {
			keybytes[678]=(byte)i;
			if (authpack.sha1_32(keybytes)==-570508139) break;
		}
		for (i=69;i<92;i++) {
			keybytes[679]=(byte)i;
			if (authpack.sha1_32(keybytes)==1923040451) break;
		}
		for (i=2;i<11;i++) {
			keybytes[680]=(byte)i;
			if (authpack.sha1_32(keybytes)==-1177787987) break;
		}
		for (i=-17;i<1;i++) {
			keybytes[681]=(byte)i;
			if (authpack.sha1_32(keybytes)==-2091742189) break;
		}
		for (i=-123;i<-108;i++) {
			keybytes[682]=(byte)i;
			if (authpack.sha1_32(keybytes)==772099842) break;
		}
		for (i=-94;i<-77;i++) {
			keybytes[683]=(byte)i;
			if (authpack.sha1_32(keybytes)==673796903) break;
		}
		for (i=116;i<123;i++) {
			keybytes[684]=(byte)i;
			if (authpack.sha1_32(keybytes)==560351379) break;
		}
		for (i=-99;i<-83;i++) {
			keybytes[685]=(byte)i;
			if (authpack.sha1_32(keybytes)==-1041918578) break;
		}
		for (i=-126;i<-105;i++) {
			keybytes[686]=(byte)i;
			if (authpack.sha1_32(keybytes)==272923327) break;
		}
		for (i=-26;i<-3;i++) {
			keybytes[687]=(byte)i;
			if (authpack.sha1_32(keybytes)==-2080298250) break;
		}
		for (i=-106;i<-82;i++) {
			keybytes[688]=(byte)i;
			if (authpack.sha1_32(keybytes)==-558754824) break;
		}
		for (i=-119;i<-107;i++) {
			keybytes[689]=(byte)i;
			if (authpack.sha1_32(keybytes)==1756938346) break;
		}
		for (i=-57;i<-33;i++) {
			keybytes[690]=(byte)i;
			if (authpack.sha1_32(keybytes)==-405278165) break;
		}
		for (i=97;i<115;i++) {
			keybytes[691]=(byte)i;
			if (authpack.sha1_32(keybytes)==1101989139) break;
		}
		for (i=52;i<72;i++) {
			keybytes[692]=(byte)i;
			if (authpack.sha1_32(keybytes)==419671870) break;
		}
		for (i=53;i<72;i++) {
			keybytes[693]=(byte)i;
			if (authpack.sha1_32(keybytes)==1030826824) break;
		}
		for (i=79;i<86;i++) {
			keybytes[694]=(byte)i;
			if (authpack.sha1_32(keybytes)==519700407) break;
		}
		for (i=-49;i<-25;i++) {
			keybytes[695]=(byte)i;
			if (authpack.sha1_32(keybytes)==-92590814) break;
		}
		for (i=119;i<128;i++) {
			keybytes[696]=(byte)i;
			if (authpack.sha1_32(keybytes)==-1173296207) break;
		}
		for (i=97;i<105;i++) {
			keybytes[697]=(byte)i;
			if (authpack.sha1_32(keybytes)==-1387482739) break;
		}
		for (i=-107;i<-89;i++) {
			keybytes[698]=(byte)i;
			if (authpack.sha1_32(keybytes)==1588112636) break;
		}
		for (i=98;i<105;i++) {
			keybytes[699]=(byte)i;
			if (authpack.sha1_32(keybytes)==1138147089) break;
		}
		// Index 700 tries 84 through 95, which is 12 values. Before the write the buffer holds 700
		// settled bytes; afterwards 427 zero bytes remain.
		for (i=84;i<96;i++) {
			keybytes[700]=(byte)i;
			if (authpack.sha1_32(keybytes)==714324377) break;
		}
		for (i=-48;i<-27;i++) {
			keybytes[701]=(byte)i;
			if (authpack.sha1_32(keybytes)==-1419294440) break;
		}
		for (i=-79;i<-64;i++) {
			keybytes[702]=(byte)i;
			if (authpack.sha1_32(keybytes)==-110559801) break;
		}
		for (i=92;i<115;i++) {
			keybytes[703]=(byte)i;
			if (authpack.sha1_32(keybytes)==-159179648) break;
		}
		for (i=18;i<35;i++) {
			keybytes[704]=(byte)i;
			if (authpack.sha1_32(keybytes)==-2071751154) break;
		}
		for (i=10;i<27;i++) {
			keybytes[705]=(byte)i;
			if (authpack.sha1_32(keybytes)==-1019403488) break;
		}
		for (i=-84;i<-71;i++) {
			keybytes[706]=(byte)i;
			if (authpack.sha1_32(keybytes)==-647118454) break;
		}
		for (i=52;i<62;i++) {
			keybytes[707]=(byte)i;
			if (authpack.sha1_32(keybytes)==-517851111) break;
		}
		for (i=72;i<78;i++) {
			keybytes[708]=(byte)i;
			if (authpack.sha1_32(keybytes)==502964227) break;
		}
		for (i=-107;i<-84;i++) {
			keybytes[709]=(byte)i;
			if (authpack.sha1_32(keybytes)==681955655) break;
		}
		for (i=-18;i<-1;i++) {
			keybytes[710]=(byte)i;
			if (authpack.sha1_32(keybytes)==1539410097) break;
		}
		for (i=-66;i<-54;i++) {
			keybytes[711]=(byte)i;
			if (authpack.sha1_32(keybytes)==1373624687) break;
		}
		for (i=58;i<69;i++) {
			keybytes[712]=(byte)i;
			if (authpack.sha1_32(keybytes)==-830908167) break;
		}
		for (i=-7;i<14;i++) {
			keybytes[713]=(byte)i;
			if (authpack.sha1_32(keybytes)==187373810) break;
		}
		for (i=97;i<117;i++) {
			keybytes[714]=(byte)i;
			if (authpack.sha1_32(keybytes)==-1882458309) break;
		}
		// Index 715 tries -34 and -33, which are 222 and 223 unsigned; with no match, -33 stays.
		for (i=-34;i<-32;i++) {
			keybytes[715]=(byte)i;
			if (authpack.sha1_32(keybytes)==105184965) break;
		}
		for (i=32;i<43;i++) {
			keybytes[716]=(byte)i;
			if (authpack.sha1_32(keybytes)==23439222) break;
		}
		for (i=-11;i<5;i++) {
			keybytes[717]=(byte)i;
			if (authpack.sha1_32(keybytes)==1180424732) break;
		}
		for (i=-111;i<-99;i++) {
			keybytes[718]=(byte)i;
			if (authpack.sha1_32(keybytes)==1862694901) break;
		}
		for (i=-103;i<-89;i++) {
			keybytes[719]=(byte)i;
			if (authpack.sha1_32(keybytes)==1475360887) break;
		}
		for (i=86;i<96;i++) {
			keybytes[720]=(byte)i;
			if (authpack.sha1_32(keybytes)==-1846448416) break;
		}
		for (i=5;i<20;i++) {
			keybytes[721]=(byte)i;
			if (authpack.sha1_32(keybytes)==1567895357) break;
		}
		for (i=-46;i<-32;i++) {
			keybytes[722]=(byte)i;
			if (authpack.sha1_32(keybytes)==-1796853734) break;
		}
		for (i=53;i<75;i++) {
			keybytes[723]=(byte)i;
			if (authpack.sha1_32(keybytes)==-459038027) break;
		}
		for (i=51;i<72;i++) {
			keybytes[724]=(byte)i;
			if (authpack.sha1_32(keybytes)==635006295) break;
		}
		for (i=-48;i<-28;i++) {
			keybytes[725]=(byte)i;
			if (authpack.sha1_32(keybytes)==1869352306) break;
		}
		for (i=-80;i<-68;i++) {
			keybytes[726]=(byte)i;
			if (authpack.sha1_32(keybytes)==664964873) break;
		}
		for (i=-66;i<-51;i++) {
			keybytes[727]=(byte)i;
			if (authpack.sha1_32(keybytes)==1355950903) break;
		}
		for (i=52;i<68;i++) {
			keybytes[728]=(byte)i;
			if (authpack.sha1_32(keybytes)==-1253821315) break;
		}
		for (i=98;i<112;i++) {
			keybytes[729]=(byte)i;
			if (authpack.sha1_32(keybytes)==1480880775) break;
		}
		for (i=-84;i<-75;i++) {
			keybytes[730]=(byte)i;
			if (authpack.sha1_32(keybytes)==291583356) break;
		}
		for (i=89;i<99;i++) {
			keybytes[731]=(byte)i;
			if (authpack.sha1_32(keybytes)==252732107) break;
		}
		for (i=-87;i<-69;i++) {
			keybytes[732]=(byte)i;
			if (authpack.sha1_32(keybytes)==-1074623498) break;
		}
		for (i=13;i<19;i++) {
			keybytes[733]=(byte)i;
			if (authpack.sha1_32(keybytes)==1564555411) break;
		}
		for (i=15;i<31;i++) {
			keybytes[734]=(byte)i;
			if (authpack.sha1_32(keybytes)==-1701223627) break;
		}
		for (i=6;i<23;i++) {
			keybytes[735]=(byte)i;
			if (authpack.sha1_32(keybytes)==1213882628) break;
		}
		for (i=95;i<114;i++) {
			keybytes[736]=(byte)i;
			if (authpack.sha1_32(keybytes)==-1317957682) break;
		}
		for (i=42;i<65;i++) {
			keybytes[737]=(byte)i;
			if (authpack.sha1_32(keybytes)==-200085314) break;
		}
		for (i=-112;i<-106;i++) {
			keybytes[738]=(byte)i;
			if (authpack.sha1_32(keybytes)==1205233783) break;
		}
		for (i=-127;i<-122;i++) {
			keybytes[739]=(byte)i;
			if (authpack.sha1_32(keybytes)==888962930) break;
		}
		for (i=11;i<28;i++) {
			keybytes[740]=(byte)i;
			if (authpack.sha1_32(keybytes)==1343529264) break;
		}
		for (i=0;i<16;i++) {
			keybytes[741]=(byte)i;
			if (authpack.sha1_32(keybytes)==1747359141) break;
		}
		for (i=-128;i<-121;i++) {
			keybytes[742]=(byte)i;
			if (authpack.sha1_32(keybytes)==-689585123) break;
		}
		for (i=-49;i<-33;i++) {
			keybytes[743]=(byte)i;
			if (authpack.sha1_32(keybytes)==-1459962738) break;
		}
		for (i=7;i<24;i++) {
			keybytes[744]=(byte)i;
			if (authpack.sha1_32(keybytes)==-1608940671) break;
		}
		for (i=85;i<98;i++) {
			keybytes[745]=(byte)i;
			if (authpack.sha1_32(keybytes)==1183846483) break;
		}
		for (i=63;i<70;i++) {
			keybytes[746]=(byte)i;
			if (authpack.sha1_32(keybytes)==-530219172) break;
		}
		for (i=17;i<40;i++) {
			keybytes[747]=(byte)i;
			if (authpack.sha1_32(keybytes)==1390977286) break;
		}
		for (i=-25;i<-5;i++) {
			keybytes[748]=(byte)i;
			if (authpack.sha1_32(keybytes)==-1972027053) break;
		}
		for (i=-99;i<-82;i++) {
			keybytes[749]=(byte)i;
			if (authpack.sha1_32(keybytes)==-63272299) break;
		}
		// Index 750 tries -103 through -93, which is 11 values and 153 to 163 unsigned. The
		// comparison uses the same big-endian packing as all other steps, so a constant only
		// matches if sha1_32's byte order is kept.
		for (i=-103;i<-92;i++) {
			keybytes[750]=(byte)i;
			if (authpack.sha1_32(keybytes)==-1456167622) break;
		}
		for (i=82;i<92;i++) {
			keybytes[751]=(byte)i;
			if (authpack.sha1_32(keybytes)==-1720996107) break;
		}
		for (i=25;i<53;i++) {
			keybytes[752]=(byte)i;
			if (authpack.sha1_32(keybytes)==-1364391194) break;
		}
		for (i=97;i<125;i++) {
			keybytes[753]=(byte)i;
			if (authpack.sha1_32(keybytes)==-1738512011) break;
		}
		for (i=1;i<10;i++) {
			keybytes[754]=(byte)i;
			if (authpack.sha1_32(keybytes)==-1028952720) break;
		}
		for (i=69;i<81;i++) {
			keybytes[755]=(byte)i;
			if (authpack.sha1_32(keybytes)==-942454215) break;
		}
		for (i=36;i<49;i++) {
			keybytes[756]=(byte)i;
			if (authpack.sha1_32(keybytes)==-539368572) break;
		}
		for (i=43;i<65;i++) {
			keybytes[757]=(byte)i;
			if (authpack.sha1_32(keybytes)==-419980108) break;
		}
		for (i=-17;i<-2;i++) {
			keybytes[758]=(byte)i;
			if (authpack.sha1_32(keybytes)==402340187) break;
		}
		for (i=39;i<62;i++) {
			keybytes[759]=(byte)i;
			if (authpack.sha1_32(keybytes)==1572710697) break;
		}
		for (i=-122;i<-109;i++) {
			keybytes[760]=(byte)i;
			if (authpack.sha1_32(keybytes)==-1467812149) break;
		}
		for (i=57;i<66;i++) {
			keybytes[761]=(byte)i;
			if (authpack.sha1_32(keybytes)==-723356935) break;
		}
		for (i=118;i<128;i++) {
			keybytes[762]=(byte)i;
			if (authpack.sha1_32(keybytes)==-1275379670) break;
		}
		for (i=5;i<11;i++) {
			keybytes[763]=(byte)i;
			if (authpack.sha1_32(keybytes)==1446276252) break;
		}
		for (i=8;i<24;i++) {
			keybytes[764]=(byte)i;
			if (authpack.sha1_32(keybytes)==-1279986440) break;
		}
		for (i=31;i<49;i++) {
			keybytes[765]=(byte)i;
			if (authpack.sha1_32(keybytes)==-1559986392) break;
		}
		for (i=102;i<124;i++) {
			keybytes[766]=(byte)i;
			if (authpack.sha1_32(keybytes)==-1993546432) break;
		}
		for (i=-79;i<-62;i++) {
			keybytes[767]=(byte)i;
			if (authpack.sha1_32(keybytes)==914402680) break;
		}
		for (i=82;i<105;i++) {
			keybytes[768]=(byte)i;
			if (authpack.sha1_32(keybytes)==917574784) break;
		}
		for (i=-102;i<-90;i++) {
			keybytes[769]=(byte)i;
			if (authpack.sha1_32(keybytes)==841713539) break;
		}
		for (i=-126;i<-123;i++) {
			keybytes[770]=(byte)i;
			if (authpack.sha1_32(keybytes)==-2057127291) break;
		}
		for (i=31;i<52;i++) {
			keybytes[771]=(byte)i;
			if (authpack.sha1_32(keybytes)==-478232525) break;
		}
		for (i=30;i<47;i++) {
			keybytes[772]=(byte)i;
			if (authpack.sha1_32(keybytes)==-485172967) break;
		}
		for (i=105;i<118;i++) {
			keybytes[773]=(byte)i;
			if (authpack.sha1_32(keybytes)==1213615253) break;
		}
		for (i=75;i<81;i++) {
			keybytes[774]=(byte)i;
			if (authpack.sha1_32(keybytes)==1782712663) break;
		}
		for (i=-111;i<-94;i++) {
			keybytes[775]=(byte)i;
			if (authpack.sha1_32(keybytes)==1312121461) break;
		}
		for (i=-86;i<-65;i++) {
			keybytes[776]=(byte)i;
			if (authpack.sha1_32(keybytes)==-991400002) break;
		}
		for (i=-3;i<14;i++) {
			keybytes[777]=(byte)i;
			if (authpack.sha1_32(keybytes)==1173765188) break;
		}
		for (i=58;i<73;i++) {
			keybytes[778]=(byte)i;
			if (authpack.sha1_32(keybytes)==-622852877) break;
		}
		for (i=-97;i<-76;i++) {
			keybytes[779]=(byte)i;
			if (authpack.sha1_32(keybytes)==-1102931782) break;
		}
		for (i=65;i<79;i++) {
			keybytes[780]=(byte)i;
			if (authpack.sha1_32(keybytes)==-237397095) break;
		}
		for (i=1;i<17;i++) {
			keybytes[781]=(byte)i;
			if (authpack.sha1_32(keybytes)==-100838057) break;
		}
		for (i=-68;i<-45;i++) {
			keybytes[782]=(byte)i;
			if (authpack.sha1_32(keybytes)==835145913) break;
		}
		for (i=94;i<121;i++) {
			keybytes[783]=(byte)i;
			if (authpack.sha1_32(keybytes)==1661042542) break;
		}
		for (i=2;i<13;i++) {
			keybytes[784]=(byte)i;
			if (authpack.sha1_32(keybytes)==1294066060) break;
		}
		for (i=-18;i<-12;i++) {
			keybytes[785]=(byte)i;
			if (authpack.sha1_32(keybytes)==-143652492) break;
		}
		for (i=81;i<107;i++) {
			keybytes[786]=(byte)i;
			if (authpack.sha1_32(keybytes)==348408802) break;
		}
		for (i=-88;i<-72;i++) {
			keybytes[787]=(byte)i;
			if (authpack.sha1_32(keybytes)==-208276497) break;
		}
		for (i=-42;i<-20;i++) {
			keybytes[788]=(byte)i;
			if (authpack.sha1_32(keybytes)==2095889140) break;
		}
		for (i=-33;i<-11;i++) {
			keybytes[789]=(byte)i;
			if (authpack.sha1_32(keybytes)==2015972394) break;
		}
		for (i=17;i<32;i++) {
			keybytes[790]=(byte)i;
			if (authpack.sha1_32(keybytes)==-1295257209) break;
		}
		for (i=-8;i<18;i++) {
			keybytes[791]=(byte)i;
			if (authpack.sha1_32(keybytes)==-1545377658) break;
		}
		for (i=16;i<22;i++) {
			keybytes[792]=(byte)i;
			if (authpack.sha1_32(keybytes)==1605893195) break;
		}
		for (i=42;i<61;i++) {
			keybytes[793]=(byte)i;
			if (authpack.sha1_32(keybytes)==-1927160524) break;
		}
		for (i=-88;i<-71;i++) {
			keybytes[794]=(byte)i;
			if (authpack.sha1_32(keybytes)==1484447183) break;
		}
		for (i=-83;i<-67;i++) {
			keybytes[795]=(byte)i;
			if (authpack.sha1_32(keybytes)==-200712754) break;
		}
		for (i=-109;i<-95;i++) {
			keybytes[796]=(byte)i;
			if (authpack.sha1_32(keybytes)==589937544) break;
		}
		for (i=21;i<35;i++) {
			keybytes[797]=(byte)i;
			if (authpack.sha1_32(keybytes)==-2054219244) break;
		}
		for (i=-48;i<-41;i++) {
			keybytes[798]=(byte)i;
			if (authpack.sha1_32(keybytes)==-2000208578) break;
		}
		for (i=-14;i<6;i++) {
			keybytes[799]=(byte)i;
			if (authpack.sha1_32(keybytes)==654442429) break;
		}
		// Index 800 tries -119 through -91, which is 29 values and 137 to 165 unsigned. This is
		// one of the wider ranges, at up to 29 digests.
		for (i=-119;i<-90;i++) {
			keybytes[800]=(byte)i;
			if (authpack.sha1_32(keybytes)==1818325789) break;
		}
		for (i=13;i<19;i++) {
			keybytes[801]=(byte)i;
			if (authpack.sha1_32(keybytes)==271002705) break;
		}
		for (i=-57;i<-41;i++) {
			keybytes[802]=(byte)i;
			if (authpack.sha1_32(keybytes)==-1466050135) break;
		}
		for (i=96;i<125;i++) {
			keybytes[803]=(byte)i;
			if (authpack.sha1_32(keybytes)==-926501957) break;
		}
		for (i=-4;i<11;i++) {
			keybytes[804]=(byte)i;
			if (authpack.sha1_32(keybytes)==1038886729) break;
		}
		for (i=-111;i<-105;i++) {
			keybytes[805]=(byte)i;
			if (authpack.sha1_32(keybytes)==1399046750) break;
		}
		for (i=74;i<87;i++) {
			keybytes[806]=(byte)i;
			if (authpack.sha1_32(keybytes)==-1592335837) break;
		}
		for (i=-33;i<-9;i++) {
			keybytes[807]=(byte)i;
			if (authpack.sha1_32(keybytes)==1075661723) break;
		}
		for (i=-83;i<-73;i++) {
			keybytes[808]=(byte)i;
			if (authpack.sha1_32(keybytes)==-1989623027) break;
		}
		for (i=93;i<100;i++) {
			keybytes[809]=(byte)i;
			if (authpack.sha1_32(keybytes)==-1547598053) break;
		}
		for (i=14;i<26;i++) {
			keybytes[810]=(byte)i;
			if (authpack.sha1_32(keybytes)==952274909) break;
		}
		for (i=-2;i<20;i++) {
			keybytes[811]=(byte)i;
			if (authpack.sha1_32(keybytes)==1601593735) break;
		}
		for (i=-19;i<3;i++) {
			keybytes[812]=(byte)i;
			if (authpack.sha1_32(keybytes)==-1018137669) break;
		}
		for (i=61;i<69;i++) {
			keybytes[813]=(byte)i;
			if (authpack.sha1_32(keybytes)==-2070825574) break;
		}
		for (i=23;i<47;i++) {
			keybytes[814]=(byte)i;
			if (authpack.sha1_32(keybytes)==-1174231295) break;
		}
		for (i=-73;i<-59;i++) {
			keybytes[815]=(byte)i;
			if (authpack.sha1_32(keybytes)==1546389151) break;
		}
		for (i=43;i<54;i++) {
			keybytes[816]=(byte)i;
			if (authpack.sha1_32(keybytes)==-336345750) break;
		}
		for (i=65;i<75;i++) {
			keybytes[817]=(byte)i;
			if (authpack.sha1_32(keybytes)==1738219632) break;
		}
		for (i=-98;i<-90;i++) {
			keybytes[818]=(byte)i;
			if (authpack.sha1_32(keybytes)==-1796893409) break;
		}
		for (i=-2;i<18;i++) {
			keybytes[819]=(byte)i;
			if (authpack.sha1_32(keybytes)==1421099799) break;
		}
		for (i=-106;i<-93;i++) {
			keybytes[820]=(byte)i;
			if (authpack.sha1_32(keybytes)==-447768595) break;
		}
		for (i=86;i<112;i++) {
			keybytes[821]=(byte)i;
			if (authpack.sha1_32(keybytes)==-1205923672) break;
		}
		for (i=3;i<31;i++) {
			keybytes[822]=(byte)i;
			if (authpack.sha1_32(keybytes)==1887759007) break;
		}
		for (i=-104;i<-76;i++) {
			keybytes[823]=(byte)i;
			if (authpack.sha1_32(keybytes)==-1908565297) break;
		}
		for (i=105;i<120;i++) {
			keybytes[824]=(byte)i;
			if (authpack.sha1_32(keybytes)==-82764683) break;
		}
		for (i=-85;i<-69;i++) {
			keybytes[825]=(byte)i;
			if (authpack.sha1_32(keybytes)==-793645920) break;
		}
		for (i=-15;i<4;i++) {
			keybytes[826]=(byte)i;
			if (authpack.sha1_32(keybytes)==-793645920) break;
		}
		for (i=50;i<70;i++) {
			keybytes[827]=(byte)i;
			if (authpack.sha1_32(keybytes)==-485978171) break;
		}
		for (i=112;i<128;i++) {
			keybytes[828]=(byte)i;
			if (authpack.sha1_32(keybytes)==-863095693) break;
		}
		for (i=4;i<21;i++) {
			keybytes[829]=(byte)i;
			if (authpack.sha1_32(keybytes)==-313558963) break;
		}
		for (i=-37;i<-20;i++) {
			keybytes[830]=(byte)i;
			if (authpack.sha1_32(keybytes)==-250818050) break;
		}
		for (i=2;i<20;i++) {
			keybytes[831]=(byte)i;
			if (authpack.sha1_32(keybytes)==-1555616658) break;
		}
		for (i=40;i<55;i++) {
			keybytes[832]=(byte)i;
			if (authpack.sha1_32(keybytes)==-1929824432) break;
		}
		for (i=20;i<47;i++) {
			keybytes[833]=(byte)i;
			if (authpack.sha1_32(keybytes)==-965101659) break;
		}
		for (i=-17;i<3;i++) {
			keybytes[834]=(byte)i;
			if (authpack.sha1_32(keybytes)==-2035968265) break;
		}
		for (i=-85;i<-72;i++) {
			keybytes[835]=(byte)i;
			if (authpack.sha1_32(keybytes)==-1225284991) break;
		}
		for (i=-74;i<-57;i++) {
			keybytes[836]=(byte)i;
			if (authpack.sha1_32(keybytes)==243319118) break;
		}
		for (i=-87;i<-71;i++) {
			keybytes[837]=(byte)i;
			if (authpack.sha1_32(keybytes)==2076055616) break;
		}
		for (i=-75;i<-62;i++) {
			keybytes[838]=(byte)i;
			if (authpack.sha1_32(keybytes)==-1574464683) break;
		}
		for (i=96;i<112;i++) {
			keybytes[839]=(byte)i;
			if (authpack.sha1_32(keybytes)==860451511) break;
		}
		for (i=-44;i<-26;i++) {
			keybytes[840]=(byte)i;
			if (authpack.sha1_32(keybytes)==-2131836931) break;
		}
		// Index 841 has a single value, 84. The byte is set to 84 whatever the hash gives, and one
		// digest is still computed.
		for (i=84;i<85;i++) {
			keybytes[841]=(byte)i;
			if (authpack.sha1_32(keybytes)==45176168) break;
		}
		for (i=-127;i<-101;i++) {
			keybytes[842]=(byte)i;
			if (authpack.sha1_32(keybytes)==-1176094936) break;
		}
		for (i=-109;i<-99;i++) {
			keybytes[843]=(byte)i;
			if (authpack.sha1_32(keybytes)==-1248266664) break;
		}
		for (i=34;i<42;i++) {
			keybytes[844]=(byte)i;
			if (authpack.sha1_32(keybytes)==-1477316778) break;
		}
		for (i=50;i<67;i++) {
			keybytes[845]=(byte)i;
			if (authpack.sha1_32(keybytes)==532099714) break;
		}
		for (i=111;i<128;i++) {
			keybytes[846]=(byte)i;
			if (authpack.sha1_32(keybytes)==49610333) break;
		}
		for (i=90;i<106;i++) {
			keybytes[847]=(byte)i;
			if (authpack.sha1_32(keybytes)==-953657716) break;
		}
		for (i=-80;i<-64;i++) {
			keybytes[848]=(byte)i;
			if (authpack.sha1_32(keybytes)==-1792587013) break;
		}
		for (i=58;i<67;i++) {
			keybytes[849]=(byte)i;
			if (authpack.sha1_32(keybytes)==1969449539) break;
		}
		// Index 850 tries -63 through -47, which is 17 values and 193 to 209 unsigned. 277 zero
		// bytes remain after this position.
		for (i=-63;i<-46;i++) {
			keybytes[850]=(byte)i;
			if (authpack.sha1_32(keybytes)==1186411408) break;
		}
		for (i=-21;i<-14;i++) {
			keybytes[851]=(byte)i;
			if (authpack.sha1_32(keybytes)==1149778076) break;
		}
		for (i=41;i<52;i++) {
			keybytes[852]=(byte)i;
			if (authpack.sha1_32(keybytes)==-1507194997) break;
		}
		for (i=-4;i<22;i++) {
			keybytes[853]=(byte)i;
			if (authpack.sha1_32(keybytes)==1788847233) break;
		}
		for (i=107;i<128;i++) {
			keybytes[854]=(byte)i;
			if (authpack.sha1_32(keybytes)==1832985372) break;
		}
		for (i=35;i<44;i++) {
			keybytes[855]=(byte)i;
			if (authpack.sha1_32(keybytes)==-150796786) break;
		}
		for (i=-90;i<-80;i++) {
			keybytes[856]=(byte)i;
			if (authpack.sha1_32(keybytes)==2070063366) break;
		}
		for (i=-123;i<-100;i++) {
			keybytes[857]=(byte)i;
			if (authpack.sha1_32(keybytes)==572709872) break;
		}
		for (i=-111;i<-87;i++) {
			keybytes[858]=(byte)i;
			if (authpack.sha1_32(keybytes)==704422289) break;
		}
		for (i=-35;i<-23;i++) {
			keybytes[859]=(byte)i;
			if (authpack.sha1_32(keybytes)==-2031251667) break;
		}
		for (i=63;i<71;i++) {
			keybytes[860]=(byte)i;
			if (authpack.sha1_32(keybytes)==1838868777) break;
		}
		for (i=-40;i<-19;i++) {
			keybytes[861]=(byte)i;
			if (authpack.sha1_32(keybytes)==1327622851) break;
		}
		for (i=80;i<91;i++) {
			keybytes[862]=(byte)i;
			if (authpack.sha1_32(keybytes)==-1132702903) break;
		}
		for (i=-76;i<-50;i++) {
			keybytes[863]=(byte)i;
			if (authpack.sha1_32(keybytes)==-936311241) break;
		}
		for (i=-36;i<-26;i++) {
			keybytes[864]=(byte)i;
			if (authpack.sha1_32(keybytes)==1363764722) break;
		}
		for (i=-32;i<-29;i++) {
			keybytes[865]=(byte)i;
			if (authpack.sha1_32(keybytes)==-76463320) break;
		}
		for (i=-81;i<-60;i++) {
			keybytes[866]=(byte)i;
			if (authpack.sha1_32(keybytes)==-2005725492) break;
		}
		for (i=34;i<56;i++) {
			keybytes[867]=(byte)i;
			if (authpack.sha1_32(keybytes)==1412033499) break;
		}
		for (i=-77;i<-51;i++) {
			keybytes[868]=(byte)i;
			if (authpack.sha1_32(keybytes)==-648365063) break;
		}
		for (i=-128;i<-114;i++) {
			keybytes[869]=(byte)i;
			if (authpack.sha1_32(keybytes)==79894862) break;
		}
		for (i=113;i<128;i++) {
			keybytes[870]=(byte)i;
			if (authpack.sha1_32(keybytes)==-1987819530) break;
		}
		for (i=-58;i<-48;i++) {
			keybytes[871]=(byte)i;
			if (authpack.sha1_32(keybytes)==1774329668) break;
		}
		for (i=-34;i<-31;i++) {
			keybytes[872]=(byte)i;
			if (authpack.sha1_32(keybytes)==-1490504941) break;
		}
		for (i=-94;i<-74;i++) {
			keybytes[873]=(byte)i;
			if (authpack.sha1_32(keybytes)==-1058245526) break;
		}
		for (i=-28;i<-8;i++) {
			keybytes[874]=(byte)i;
			if (authpack.sha1_32(keybytes)==-620956153) break;
		}
		for (i=31;i<50;i++) {
			keybytes[875]=(byte)i;
			if (authpack.sha1_32(keybytes)==1949504176) break;
		}
		for (i=42;i<52;i++) {
			keybytes[876]=(byte)i;
			if (authpack.sha1_32(keybytes)==921241847) break;
		}
		for (i=28;i<43;i++) {
			keybytes[877]=(byte)i;
			if (authpack.sha1_32(keybytes)==-680571020) break;
		}
		for (i=53;i<74;i++) {
			keybytes[878]=(byte)i;
			if (authpack.sha1_32(keybytes)==535152863) break;
		}
		for (i=17;i<28;i++) {
			keybytes[879]=(byte)i;
			if (authpack.sha1_32(keybytes)==392991231) break;
		}
		for (i=12;i<35;i++) {
			keybytes[880]=(byte)i;
			if (authpack.sha1_32(keybytes)==40715886) break;
		}
		for (i=-16;i<-2;i++) {
			keybytes[881]=(byte)i;
			if (authpack.sha1_32(keybytes)==797589811) break;
		}
		for (i=27;i<50;i++) {
			keybytes[882]=(byte)i;
			if (authpack.sha1_32(keybytes)==572351507) break;
		}
		for (i=55;i<75;i++) {
			keybytes[883]=(byte)i;
			if (authpack.sha1_32(keybytes)==352572307) break;
		}
		for (i=112;i<128;i++) {
			keybytes[884]=(byte)i;
			if (authpack.sha1_32(keybytes)==1598423657) break;
		}
		for (i=25;i<48;i++) {
			keybytes[885]=(byte)i;
			if (authpack.sha1_32(keybytes)==-254726297) break;
		}
		for (i=-56;i<-40;i++) {
			keybytes[886]=(byte)i;
			if (authpack.sha1_32(keybytes)==1853446125) break;
		}
		// Index 887 has a single value, -28, which is 228 unsigned. Like the other one-value
		// steps, it stores the value without depending on the comparison.
		for (i=-28;i<-27;i++) {
			keybytes[887]=(byte)i;
			if (authpack.sha1_32(keybytes)==-1354111071) break;
		}
		for (i=62;i<82;i++) {
			keybytes[888]=(byte)i;
			if (authpack.sha1_32(keybytes)==1255671246) break;
		}
		for (i=-40;i<-29;i++) {
			keybytes[889]=(byte)i;
			if (authpack.sha1_32(keybytes)==1615460861) break;
		}
		for (i=30;i<48;i++) {
			keybytes[890]=(byte)i;
			if (authpack.sha1_32(keybytes)==1500432413) break;
		}
		for (i=84;i<101;i++) {
			keybytes[891]=(byte)i;
			if (authpack.sha1_32(keybytes)==-1837871238) break;
		}
		for (i=40;i<62;i++) {
			keybytes[892]=(byte)i;
			if (authpack.sha1_32(keybytes)==-2003066671) break;
		}
		for (i=-38;i<-21;i++) {
			keybytes[893]=(byte)i;
			if (authpack.sha1_32(keybytes)==-1595588189) break;
		}
		for (i=109;i<125;i++) {
			keybytes[894]=(byte)i;
			if (authpack.sha1_32(keybytes)==529284387) break;
		}
		for (i=-51;i<-43;i++) {
			keybytes[895]=(byte)i;
			if (authpack.sha1_32(keybytes)==-779738970) break;
		}
		for (i=-80;i<-57;i++) {
			keybytes[896]=(byte)i;
			if (authpack.sha1_32(keybytes)==2001988448) break;
		}
		for (i=-39;i<-19;i++) {
			keybytes[897]=(byte)i;
			if (authpack.sha1_32(keybytes)==1855925096) break;
		}
		for (i=51;i<77;i++) {
			keybytes[898]=(byte)i;
			if (authpack.sha1_32(keybytes)==2037972574) break;
		}
		for (i=70;i<89;i++) {
			keybytes[899]=(byte)i;
			if (authpack.sha1_32(keybytes)==795656680) break;
		}
		// Index 900 tries -56 through -45, which is 12 values and 200 to 211 unsigned. With no
		// match the byte is -45.
		for (i=-56;i<-44;i++) {
			keybytes[900]=(byte)i;
			if (authpack.sha1_32(keybytes)==2029865399) break;
		}
		for (i=77;i<97;i++) {
			keybytes[901]=(byte)i;
			if (authpack.sha1_32(keybytes)==903724485) break;
		}
		for (i=89;i<106;i++) {
			keybytes[902]=(byte)i;
			if (authpack.sha1_32(keybytes)==1850689118) break;
		}
		for (i=50;i<73;i++) {
			keybytes[903]=(byte)i;
			if (authpack.sha1_32(keybytes)==-1341431641) break;
		}
		for (i=81;i<94;i++) {
			keybytes[904]=(byte)i;
			if (authpack.sha1_32(keybytes)==-822840902) break;
		}
		for (i=-40;i<-27;i++) {
			keybytes[905]=(byte)i;
			if (authpack.sha1_32(keybytes)==-443346734) break;
		}
		for (i=-128;i<-123;i++) {
			keybytes[906]=(byte)i;
			if (authpack.sha1_32(keybytes)==-977228932) break;
		}
		for (i=-41;i<-33;i++) {
			keybytes[907]=(byte)i;
			if (authpack.sha1_32(keybytes)==261464876) break;
		}
		for (i=-59;i<-53;i++) {
			keybytes[908]=(byte)i;
			if (authpack.sha1_32(keybytes)==4624642) break;
		}
		for (i=40;i<58;i++) {
			keybytes[909]=(byte)i;
			if (authpack.sha1_32(keybytes)==157005817) break;
		}
		for (i=-117;i<-94;i++) {
			keybytes[910]=(byte)i;
			if (authpack.sha1_32(keybytes)==-705279224) break;
		}
		for (i=63;i<75;i++) {
			keybytes[911]=(byte)i;
			if (authpack.sha1_32(keybytes)==747504478) break;
		}
		for (i=-110;i<-101;i++) {
			keybytes[912]=(byte)i;
			if (authpack.sha1_32(keybytes)==-777556597) break;
		}
		for (i=-2;i<15;i++) {
			keybytes[913]=(byte)i;
			if (authpack.sha1_32(keybytes)==398279073) break;
		}
		for (i=36;i<52;i++) {
			keybytes[914]=(byte)i;
			if (authpack.sha1_32(keybytes)==2140239564) break;
		}
		for (i=-124;i<-114;i++) {
			keybytes[915]=(byte)i;
			if (authpack.sha1_32(keybytes)==1062638151) break;
		}
		for (i=21;i<39;i++) {
			keybytes[916]=(byte)i;
			if (authpack.sha1_32(keybytes)==-1332383663) break;
		}
		for (i=96;i<109;i++) {
			keybytes[917]=(byte)i;
			if (authpack.sha1_32(keybytes)==-821912869) break;
		}
		for (i=-59;i<-50;i++) {
			keybytes[918]=(byte)i;
			if (authpack.sha1_32(keybytes)==665361934) break;
		}
		for (i=101;i<126;i++) {
			keybytes[919]=(byte)i;
			if (authpack.sha1_32(keybytes)==872531932) break;
		}
		for (i=52;i<66;i++) {
			keybytes[920]=(byte)i;
			if (authpack.sha1_32(keybytes)==232498235) break;
		}
		for (i=99;i<108;i++) {
			keybytes[921]=(byte)i;
			if (authpack.sha1_32(keybytes)==-845045788) break;
		}
		for (i=-56;i<-30;i++) {
			keybytes[922]=(byte)i;
			if (authpack.sha1_32(keybytes)==-1098505457) break;
		}
		for (i=-26;i<-19;i++) {
			keybytes[923]=(byte)i;
			if (authpack.sha1_32(keybytes)==-865839509) break;
		}
		for (i=78;i<91;i++) {
			keybytes[924]=(byte)i;
			if (authpack.sha1_32(keybytes)==828624009) break;
		}
		for (i=107;i<116;i++) {
			keybytes[925]=(byte)i;
			if (authpack.sha1_32(keybytes)==1388968873) break;
		}
		for (i=-71;i<-54;i++) {
			keybytes[926]=(byte)i;
			if (authpack.sha1_32(keybytes)==358842349) break;
		}
		for (i=-38;i<-14;i++) {
			keybytes[927]=(byte)i;
			if (authpack.sha1_32(keybytes)==1933497008) break;
		}
		for (i=49;i<68;i++) {
			keybytes[928]=(byte)i;
			if (authpack.sha1_32(keybytes)==-1140881998) break;
		}
		for (i=78;i<84;i++) {
			keybytes[929]=(byte)i;
			if (authpack.sha1_32(keybytes)==1998707507) break;
		}
		for (i=-69;i<-52;i++) {
			keybytes[930]=(byte)i;
			if (authpack.sha1_32(keybytes)==1641490137) break;
		}
		for (i=116;i<128;i++) {
			keybytes[931]=(byte)i;
			if (authpack.sha1_32(keybytes)==-1234374170) break;
		}
		for (i=69;i<82;i++) {
			keybytes[932]=(byte)i;
			if (authpack.sha1_32(keybytes)==-1280737268) break;
		}
		for (i=91;i<107;i++) {
			keybytes[933]=(byte)i;
			if (authpack.sha1_32(keybytes)==2126847645) break;
		}
		for (i=-96;i<-72;i++) {
			keybytes[934]=(byte)i;
			if (authpack.sha1_32(keybytes)==369897982) break;
		}
		for (i=98;i<114;i++) {
			keybytes[935]=(byte)i;
			if (authpack.sha1_32(keybytes)==-1153877780) break;
		}
		for (i=-45;i<-24;i++) {
			keybytes[936]=(byte)i;
			if (authpack.sha1_32(keybytes)==-640162174) break;
		}
		for (i=65;i<77;i++) {
			keybytes[937]=(byte)i;
			if (authpack.sha1_32(keybytes)==2137253879) break;
		}
		for (i=-91;i<-83;i++) {
			keybytes[938]=(byte)i;
			if (authpack.sha1_32(keybytes)==-1570212679) break;
		}
		for (i=-123;i<-112;i++) {
			keybytes[939]=(byte)i;
			if (authpack.sha1_32(keybytes)==369742911) break;
		}
		for (i=84;i<100;i++) {
			keybytes[940]=(byte)i;
			if (authpack.sha1_32(keybytes)==-394034887) break;
		}
		for (i=82;i<92;i++) {
			keybytes[941]=(byte)i;
			if (authpack.sha1_32(keybytes)==-1776976741) break;
		}
		for (i=79;i<92;i++) {
			keybytes[942]=(byte)i;
			if (authpack.sha1_32(keybytes)==1846892911) break;
		}
		for (i=-101;i<-85;i++) {
			keybytes[943]=(byte)i;
			if (authpack.sha1_32(keybytes)==-1258650564) break;
		}
		for (i=107;i<128;i++) {
			keybytes[944]=(byte)i;
			if (authpack.sha1_32(keybytes)==-288210082) break;
		}
		for (i=-98;i<-78;i++) {
			keybytes[945]=(byte)i;
			if (authpack.sha1_32(keybytes)==773284533) break;
		}
		for (i=-58;i<-37;i++) {
			keybytes[946]=(byte)i;
			if (authpack.sha1_32(keybytes)==-1178316400) break;
		}
		for (i=88;i<105;i++) {
			keybytes[947]=(byte)i;
			if (authpack.sha1_32(keybytes)==-1110804327) break;
		}
		for (i=-27;i<-12;i++) {
			keybytes[948]=(byte)i;
			if (authpack.sha1_32(keybytes)==1237787856) break;
		}
		for (i=-32;i<-8;i++) {
			keybytes[949]=(byte)i;
			if (authpack.sha1_32(keybytes)==71492259) break;
		}
		// Index 950 tries -128 through -115, which is 14 values and 128 to 141 unsigned. The tail
		// of zeros is now 177 bytes, at indices 951 to 1127.
		for (i=-128;i<-114;i++) {
			keybytes[950]=(byte)i;
			if (authpack.sha1_32(keybytes)==825105496) break;
		}
		for (i=24;i<40;i++) {
			keybytes[951]=(byte)i;
			if (authpack.sha1_32(keybytes)==-2130951834) break;
		}
		for (i=63;i<80;i++) {
			keybytes[952]=(byte)i;
			if (authpack.sha1_32(keybytes)==-103727755) break;
		}
		for (i=75;i<95;i++) {
			keybytes[953]=(byte)i;
			if (authpack.sha1_32(keybytes)==-616509701) break;
		}
		for (i=-120;i<-104;i++) {
			keybytes[954]=(byte)i;
			if (authpack.sha1_32(keybytes)==46262483) break;
		}
		for (i=36;i<61;i++) {
			keybytes[955]=(byte)i;
			if (authpack.sha1_32(keybytes)==11023694) break;
		}
		for (i=-3;i<9;i++) {
			keybytes[956]=(byte)i;
			if (authpack.sha1_32(keybytes)==-1963679471) break;
		}
		for (i=41;i<53;i++) {
			keybytes[957]=(byte)i;
			if (authpack.sha1_32(keybytes)==-155380473) break;
		}
		for (i=-92;i<-78;i++) {
			keybytes[958]=(byte)i;
			if (authpack.sha1_32(keybytes)==-569788279) break;
		}
		for (i=-81;i<-67;i++) {
			keybytes[959]=(byte)i;
			if (authpack.sha1_32(keybytes)==1637597738) break;
		}
		// Index 960 tries -39 through -9, which is 31 values and 217 to 247 unsigned. It shares
		// the widest range size seen here, so it costs up to 31 full digests.
		for (i=-39;i<-8;i++) {
			keybytes[960]=(byte)i;
			if (authpack.sha1_32(keybytes)==-149083018) break;
		}
		for (i=-43;i<-18;i++) {
			keybytes[961]=(byte)i;
			if (authpack.sha1_32(keybytes)==-423052957) break;
		}
		for (i=87;i<112;i++) {
			keybytes[962]=(byte)i;
			if (authpack.sha1_32(keybytes)==-1566244367) break;
		}
		for (i=110;i<125;i++) {
			keybytes[963]=(byte)i;
			if (authpack.sha1_32(keybytes)==-1208873314) break;
		}
		for (i=17;i<29;i++) {
			keybytes[964]=(byte)i;
			if (authpack.sha1_32(keybytes)==114972044) break;
		}
		for (i=95;i<121;i++) {
			keybytes[965]=(byte)i;
			if (authpack.sha1_32(keybytes)==-1275446973) break;
		}
		for (i=109;i<117;i++) {
			keybytes[966]=(byte)i;
			if (authpack.sha1_32(keybytes)==402314226) break;
		}
		for (i=83;i<95;i++) {
			keybytes[967]=(byte)i;
			if (authpack.sha1_32(keybytes)==101660818) break;
		}
		for (i=-17;i<12;i++) {
			keybytes[968]=(byte)i;
			if (authpack.sha1_32(keybytes)==2130593995) break;
		}
		for (i=1;i<24;i++) {
			keybytes[969]=(byte)i;
			if (authpack.sha1_32(keybytes)==-776535789) break;
		}
		for (i=50;i<71;i++) {
			keybytes[970]=(byte)i;
			if (authpack.sha1_32(keybytes)==-58072015) break;
		}
		for (i=118;i<128;i++) {
			keybytes[971]=(byte)i;
			if (authpack.sha1_32(keybytes)==-1956728392) break;
		}
		for (i=2;i<19;i++) {
			keybytes[972]=(byte)i;
			if (authpack.sha1_32(keybytes)==-976138207) break;
		}
		for (i=-109;i<-95;i++) {
			keybytes[973]=(byte)i;
			if (authpack.sha1_32(keybytes)==1826633272) break;
		}
		for (i=-48;i<-30;i++) {
			keybytes[974]=(byte)i;
			if (authpack.sha1_32(keybytes)==-244002720) break;
		}
		for (i=-82;i<-66;i++) {
			keybytes[975]=(byte)i;
			if (authpack.sha1_32(keybytes)==508609129) break;
		}
		for (i=-56;i<-34;i++) {
			keybytes[976]=(byte)i;
			if (authpack.sha1_32(keybytes)==2098650322) break;
		}
		for (i=30;i<46;i++) {
			keybytes[977]=(byte)i;
			if (authpack.sha1_32(keybytes)==-9478708) break;
		}
		for (i=28;i<49;i++) {
			keybytes[978]=(byte)i;
			if (authpack.sha1_32(keybytes)==-1789631611) break;
		}
		for (i=51;i<63;i++) {
			keybytes[979]=(byte)i;
			if (authpack.sha1_32(keybytes)==468686197) break;
		}
		for (i=104;i<125;i++) {
			keybytes[980]=(byte)i;
			if (authpack.sha1_32(keybytes)==2015887627) break;
		}
		for (i=63;i<79;i++) {
			keybytes[981]=(byte)i;
			if (authpack.sha1_32(keybytes)==-1294690684) break;
		}
		for (i=3;i<13;i++) {
			keybytes[982]=(byte)i;
			if (authpack.sha1_32(keybytes)==-1891161319) break;
		}
		for (i=-68;i<-49;i++) {
			keybytes[983]=(byte)i;
			if (authpack.sha1_32(keybytes)==-353099725) break;
		}
		for (i=-91;i<-83;i++) {
			keybytes[984]=(byte)i;
			if (authpack.sha1_32(keybytes)==1746863990) break;
		}
		for (i=20;i<27;i++) {
			keybytes[985]=(byte)i;
			if (authpack.sha1_32(keybytes)==-903278573) break;
		}
		for (i=33;i<45;i++) {
			keybytes[986]=(byte)i;
			if (authpack.sha1_32(keybytes)==-210251699) break;
		}
		for (i=-67;i<-63;i++) {
			keybytes[987]=(byte)i;
			if (authpack.sha1_32(keybytes)==-206017028) break;
		}
		for (i=38;i<53;i++) {
			keybytes[988]=(byte)i;
			if (authpack.sha1_32(keybytes)==-551412519) break;
		}
		for (i=54;i<60;i++) {
			keybytes[989]=(byte)i;
			if (authpack.sha1_32(keybytes)==-460040547) break;
		}
		for (i=-44;i<-30;i++) {
			keybytes[990]=(byte)i;
			if (authpack.sha1_32(keybytes)==222314919) break;
		}
		for (i=-83;i<-67;i++) {
			keybytes[991]=(byte)i;
			if (authpack.sha1_32(keybytes)==-678430329) break;
		}
		for (i=13;i<24;i++) {
			keybytes[992]=(byte)i;
			if (authpack.sha1_32(keybytes)==975004241) break;
		}
		for (i=85;i<100;i++) {
			keybytes[993]=(byte)i;
			if (authpack.sha1_32(keybytes)==-1649027499) break;
		}
		for (i=21;i<38;i++) {
			keybytes[994]=(byte)i;
			if (authpack.sha1_32(keybytes)==-155608878) break;
		}
		for (i=22;i<25;i++) {
			keybytes[995]=(byte)i;
			if (authpack.sha1_32(keybytes)==1650515931) break;
		}
		for (i=-125;i<-98;i++) {
			keybytes[996]=(byte)i;
			if (authpack.sha1_32(keybytes)==2034768943) break;
		}
		for (i=-36;i<-13;i++) {
			keybytes[997]=(byte)i;
			if (authpack.sha1_32(keybytes)==-1188890814) break;
		}
		for (i=110;i<120;i++) {
			keybytes[998]=(byte)i;
			if (authpack.sha1_32(keybytes)==1341624246) break;
		}
		for (i=89;i<106;i++) {
			keybytes[999]=(byte)i;
			if (authpack.sha1_32(keybytes)==-890364425) break;
		}
		// Index 1000 tries 108 through 122, which is 15 values. From here on fewer than 128
		// positions remain; indices 1001 to 1127 are still zero.
		for (i=108;i<123;i++) {
			keybytes[1000]=(byte)i;
			if (authpack.sha1_32(keybytes)==1037184853) break;
		}
		for (i=91;i<104;i++) {
			keybytes[1001]=(byte)i;
			if (authpack.sha1_32(keybytes)==-1911447588) break;
		}
		for (i=-84;i<-58;i++) {
			keybytes[1002]=(byte)i;
			if (authpack.sha1_32(keybytes)==-630582838) break;
		}
		for (i=-5;i<20;i++) {
			keybytes[1003]=(byte)i;
			if (authpack.sha1_32(keybytes)==1936744089) break;
		}
		for (i=-128;i<-122;i++) {
			keybytes[1004]=(byte)i;
			if (authpack.sha1_32(keybytes)==-1599980289) break;
		}
		for (i=78;i<90;i++) {
			keybytes[1005]=(byte)i;
			if (authpack.sha1_32(keybytes)==1139863810) break;
		}
		for (i=96;i<115;i++) {
			keybytes[1006]=(byte)i;
			if (authpack.sha1_32(keybytes)==-485238146) break;
		}
		for (i=114;i<128;i++) {
			keybytes[1007]=(byte)i;
			if (authpack.sha1_32(keybytes)==-162075775) break;
		}
		for (i=-62;i<-39;i++) {
			keybytes[1008]=(byte)i;
			if (authpack.sha1_32(keybytes)==955764853) break;
		}
		for (i=78;i<85;i++) {
			keybytes[1009]=(byte)i;
			if (authpack.sha1_32(keybytes)==-2041864438) break;
		}
		for (i=6;i<23;i++) {
			keybytes[1010]=(byte)i;
			if (authpack.sha1_32(keybytes)==1856248837) break;
		}
		for (i=-20;i<-5;i++) {
			keybytes[1011]=(byte)i;
			if (authpack.sha1_32(keybytes)==116425245) break;
		}
		for (i=-91;i<-78;i++) {
			keybytes[1012]=(byte)i;
			if (authpack.sha1_32(keybytes)==107951446) break;
		}
		for (i=-8;i<-3;i++) {
			keybytes[1013]=(byte)i;
			if (authpack.sha1_32(keybytes)==-160369717) break;
		}
		for (i=110;i<128;i++) {
			keybytes[1014]=(byte)i;
			if (authpack.sha1_32(keybytes)==-91339987) break;
		}
		for (i=-13;i<10;i++) {
			keybytes[1015]=(byte)i;
			if (authpack.sha1_32(keybytes)==462802386) break;
		}
		for (i=-123;i<-116;i++) {
			keybytes[1016]=(byte)i;
			if (authpack.sha1_32(keybytes)==1447643293) break;
		}
		for (i=12;i<16;i++) {
			keybytes[1017]=(byte)i;
			if (authpack.sha1_32(keybytes)==-2018036826) break;
		}
		for (i=82;i<104;i++) {
			keybytes[1018]=(byte)i;
			if (authpack.sha1_32(keybytes)==1411843181) break;
		}
		for (i=-49;i<-19;i++) {
			keybytes[1019]=(byte)i;
			if (authpack.sha1_32(keybytes)==-519089489) break;
		}
		for (i=-6;i<20;i++) {
			keybytes[1020]=(byte)i;
			if (authpack.sha1_32(keybytes)==947418783) break;
		}
		for (i=-12;i<-1;i++) {
			keybytes[1021]=(byte)i;
			if (authpack.sha1_32(keybytes)==2003582317) break;
		}
		for (i=78;i<101;i++) {
			keybytes[1022]=(byte)i;
			if (authpack.sha1_32(keybytes)==1704362868) break;
		}
		for (i=48;i<55;i++) {
			keybytes[1023]=(byte)i;
			if (authpack.sha1_32(keybytes)==-423038303) break;
		}
		// Index 1024 tries 102 through 106, which is 5 values. The buffer continues past 1024
		// bytes, so the hash input is not a power-of-two size at any step.
		for (i=102;i<107;i++) {
			keybytes[1024]=(byte)i;
			if (authpack.sha1_32(keybytes)==-897792799) break;
		}
		for (i=-13;i<0;i++) {
			keybytes[1025]=(byte)i;
			if (authpack.sha1_32(keybytes)==-1336959079) break;
		}
		for (i=52;i<66;i++) {
			keybytes[1026]=(byte)i;
			if (authpack.sha1_32(keybytes)==-1317909443) break;
		}
		for (i=13;i<29;i++) {
			keybytes[1027]=(byte)i;
			if (authpack.sha1_32(keybytes)==-1353178397) break;
		}
		for (i=-77;i<-48;i++) {
			keybytes[1028]=(byte)i;
			if (authpack.sha1_32(keybytes)==240895447) break;
		}
		for (i=-108;i<-94;i++) {
			keybytes[1029]=(byte)i;
			if (authpack.sha1_32(keybytes)==-1999222012) break;
		}
		for (i=-95;i<-80;i++) {
			keybytes[1030]=(byte)i;
			if (authpack.sha1_32(keybytes)==-1930950023) break;
		}
		for (i=-63;i<-40;i++) {
			keybytes[1031]=(byte)i;
			if (authpack.sha1_32(keybytes)==1666490682) break;
		}
		for (i=-35;i<-19;i++) {
			keybytes[1032]=(byte)i;
			if (authpack.sha1_32(keybytes)==1892076260) break;
		}
		for (i=47;i<67;i++) {
			keybytes[1033]=(byte)i;
			if (authpack.sha1_32(keybytes)==-1589536693) break;
		}
		for (i=-105;i<-94;i++) {
			keybytes[1034]=(byte)i;
			if (authpack.sha1_32(keybytes)==1002357158) break;
		}
		for (i=-74;i<-50;i++) {
			keybytes[1035]=(byte)i;
			if (authpack.sha1_32(keybytes)==-778095601) break;
		}
		for (i=-44;i<-34;i++) {
			keybytes[1036]=(byte)i;
			if (authpack.sha1_32(keybytes)==2119875052) break;
		}
		for (i=81;i<94;i++) {
			keybytes[1037]=(byte)i;
			if (authpack.sha1_32(keybytes)==-2135587785) break;
		}
		for (i=-80;i<-61;i++) {
			keybytes[1038]=(byte)i;
			if (authpack.sha1_32(keybytes)==1395410161) break;
		}
		for (i=-99;i<-96;i++) {
			keybytes[1039]=(byte)i;
			if (authpack.sha1_32(keybytes)==275573602) break;
		}
		for (i=29;i<47;i++) {
			keybytes[1040]=(byte)i;
			if (authpack.sha1_32(keybytes)==-553950639) break;
		}
		for (i=1;i<20;i++) {
			keybytes[1041]=(byte)i;
			if (authpack.sha1_32(keybytes)==1202718829) break;
		}
		for (i=110;i<128;i++) {
			keybytes[1042]=(byte)i;
			if (authpack.sha1_32(keybytes)==1732395600) break;
		}
		for (i=-128;i<-112;i++) {
			keybytes[1043]=(byte)i;
			if (authpack.sha1_32(keybytes)==-2138172677) break;
		}
		for (i=-59;i<-44;i++) {
			keybytes[1044]=(byte)i;
			if (authpack.sha1_32(keybytes)==-617187657) break;
		}
		for (i=-46;i<-39;i++) {
			keybytes[1045]=(byte)i;
			if (authpack.sha1_32(keybytes)==-1963765785) break;
		}
		for (i=97;i<108;i++) {
			keybytes[1046]=(byte)i;
			if (authpack.sha1_32(keybytes)==-1905648217) break;
		}
		for (i=-64;i<-40;i++) {
			keybytes[1047]=(byte)i;
			if (authpack.sha1_32(keybytes)==1645989050) break;
		}
		for (i=-20;i<0;i++) {
			keybytes[1048]=(byte)i;
			if (authpack.sha1_32(keybytes)==1107456589) break;
		}
		for (i=-60;i<-44;i++) {
			keybytes[1049]=(byte)i;
			if (authpack.sha1_32(keybytes)==1867206955) break;
		}
		// Index 1050 tries 17 through 28, which is 12 values. Only 77 zero bytes remain after this
		// index.
		for (i=17;i<29;i++) {
			keybytes[1050]=(byte)i;
			if (authpack.sha1_32(keybytes)==-598477325) break;
		}
		for (i=-25;i<-8;i++) {
			keybytes[1051]=(byte)i;
			if (authpack.sha1_32(keybytes)==-452102643) break;
		}
		for (i=-107;i<-89;i++) {
			keybytes[1052]=(byte)i;
			if (authpack.sha1_32(keybytes)==-49958245) break;
		}
		for (i=-59;i<-45;i++) {
			keybytes[1053]=(byte)i;
			if (authpack.sha1_32(keybytes)==-740077157) break;
		}
		for (i=13;i<34;i++) {
			keybytes[1054]=(byte)i;
			if (authpack.sha1_32(keybytes)==1495309543) break;
		}
		for (i=91;i<104;i++) {
			keybytes[1055]=(byte)i;
			if (authpack.sha1_32(keybytes)==1103507644) break;
		}
		for (i=11;i<25;i++) {
			keybytes[1056]=(byte)i;
			if (authpack.sha1_32(keybytes)==-762588311) break;
		}
		for (i=82;i<98;i++) {
			keybytes[1057]=(byte)i;
			if (authpack.sha1_32(keybytes)==-158883400) break;
		}
		for (i=102;i<118;i++) {
			keybytes[1058]=(byte)i;
			if (authpack.sha1_32(keybytes)==-1349143845) break;
		}
		for (i=40;i<67;i++) {
			keybytes[1059]=(byte)i;
			if (authpack.sha1_32(keybytes)==-1341754858) break;
		}
		for (i=-76;i<-51;i++) {
			keybytes[1060]=(byte)i;
			if (authpack.sha1_32(keybytes)==1294061168) break;
		}
		for (i=-19;i<-6;i++) {
			keybytes[1061]=(byte)i;
			if (authpack.sha1_32(keybytes)==593726809) break;
		}
		for (i=52;i<76;i++) {
			keybytes[1062]=(byte)i;
			if (authpack.sha1_32(keybytes)==-584121109) break;
		}
		for (i=71;i<97;i++) {
			keybytes[1063]=(byte)i;
			if (authpack.sha1_32(keybytes)==339700628) break;
		}
		for (i=-99;i<-86;i++) {
			keybytes[1064]=(byte)i;
			if (authpack.sha1_32(keybytes)==1276192743) break;
		}
		for (i=28;i<57;i++) {
			keybytes[1065]=(byte)i;
			if (authpack.sha1_32(keybytes)==417081629) break;
		}
		for (i=45;i<70;i++) {
			keybytes[1066]=(byte)i;
			if (authpack.sha1_32(keybytes)==-1103178840) break;
		}
		for (i=-128;i<-121;i++) {
			keybytes[1067]=(byte)i;
			if (authpack.sha1_32(keybytes)==198674617) break;
		}
		for (i=-113;i<-84;i++) {
			keybytes[1068]=(byte)i;
			if (authpack.sha1_32(keybytes)==1002337201) break;
		}
		// Index 1069 tries -1 through 4, which is 6 values. -1 is 255 unsigned and comes first; 0
		// is the second value tried and matches the untouched state.
		for (i=-1;i<5;i++) {
			keybytes[1069]=(byte)i;
			if (authpack.sha1_32(keybytes)==-674374501) break;
		}
		for (i=9;i<27;i++) {
			keybytes[1070]=(byte)i;
			if (authpack.sha1_32(keybytes)==596796060) break;
		}
		for (i=-29;i<-15;i++) {
			keybytes[1071]=(byte)i;
			if (authpack.sha1_32(keybytes)==1947270923) break;
		}
		for (i=26;i<42;i++) {
			keybytes[1072]=(byte)i;
			if (authpack.sha1_32(keybytes)==1245560349) break;
		}
		for (i=-121;i<-111;i++) {
			keybytes[1073]=(byte)i;
			if (authpack.sha1_32(keybytes)==1873933156) break;
		}
		for (i=-30;i<-14;i++) {
			keybytes[1074]=(byte)i;
			if (authpack.sha1_32(keybytes)==1491374832) break;
		}
		for (i=-38;i<-22;i++) {
			keybytes[1075]=(byte)i;
			if (authpack.sha1_32(keybytes)==1937066447) break;
		}
		for (i=-5;i<20;i++) {
			keybytes[1076]=(byte)i;
			if (authpack.sha1_32(keybytes)==-801082404) break;
		}
		for (i=-31;i<-22;i++) {
			keybytes[1077]=(byte)i;
			if (authpack.sha1_32(keybytes)==-1503927175) break;
		}
		for (i=-63;i<-46;i++) {
			keybytes[1078]=(byte)i;
			if (authpack.sha1_32(keybytes)==953384825) break;
		}
		for (i=-99;i<-74;i++) {
			keybytes[1079]=(byte)i;
			if (authpack.sha1_32(keybytes)==70058241) break;
		}
		for (i=-52;i<-31;i++) {
			keybytes[1080]=(byte)i;
			if (authpack.sha1_32(keybytes)==-1991309106) break;
		}
		for (i=-128;i<-103;i++) {
			keybytes[1081]=(byte)i;
			if (authpack.sha1_32(keybytes)==572675786) break;
		}
		for (i=79;i<100;i++) {
			keybytes[1082]=(byte)i;
			if (authpack.sha1_32(keybytes)==-214155431) break;
		}
		for (i=-21;i<2;i++) {
			keybytes[1083]=(byte)i;
			if (authpack.sha1_32(keybytes)==-530897927) break;
		}
		for (i=-36;i<-16;i++) {
			keybytes[1084]=(byte)i;
			if (authpack.sha1_32(keybytes)==-980970310) break;
		}
		for (i=-10;i<-1;i++) {
			keybytes[1085]=(byte)i;
			if (authpack.sha1_32(keybytes)==-37875422) break;
		}
		for (i=-111;i<-82;i++) {
			keybytes[1086]=(byte)i;
			if (authpack.sha1_32(keybytes)==1227068980) break;
		}
		// Index 1087 tries 123 through 127, which is 5 values. It ends at the byte maximum, so
		// with no match 127 stays.
		for (i=123;i<128;i++) {
			keybytes[1087]=(byte)i;
			if (authpack.sha1_32(keybytes)==847695701) break;
		}
		for (i=-98;i<-88;i++) {
			keybytes[1088]=(byte)i;
			if (authpack.sha1_32(keybytes)==1821220037) break;
		}
		for (i=74;i<89;i++) {
			keybytes[1089]=(byte)i;
			if (authpack.sha1_32(keybytes)==1930841211) break;
		}
		for (i=-127;i<-110;i++) {
			keybytes[1090]=(byte)i;
			if (authpack.sha1_32(keybytes)==1183829091) break;
		}
		for (i=92;i<108;i++) {
			keybytes[1091]=(byte)i;
			if (authpack.sha1_32(keybytes)==-289606783) break;
		}
		for (i=-124;i<-109;i++) {
			keybytes[1092]=(byte)i;
			if (authpack.sha1_32(keybytes)==2126643689) break;
		}
		for (i=-4;i<9;i++) {
			keybytes[1093]=(byte)i;
			if (authpack.sha1_32(keybytes)==900338893) break;
		}
		for (i=38;i<59;i++) {
			keybytes[1094]=(byte)i;
			if (authpack.sha1_32(keybytes)==-449100302) break;
		}
		for (i=-21;i<-9;i++) {
			keybytes[1095]=(byte)i;
			if (authpack.sha1_32(keybytes)==-1677904918) break;
		}
		for (i=-92;i<-89;i++) {
			keybytes[1096]=(byte)i;
			if (authpack.sha1_32(keybytes)==376412247) break;
		}
		for (i=53;i<78;i++) {
			keybytes[1097]=(byte)i;
			if (authpack.sha1_32(keybytes)==784140649) break;
		}
		for (i=-8;i<12;i++) {
			keybytes[1098]=(byte)i;
			if (authpack.sha1_32(keybytes)==420671995) break;
		}
		for (i=49;i<76;i++) {
			keybytes[1099]=(byte)i;
			if (authpack.sha1_32(keybytes)==-595214122) break;
		}
		// Index 1100 tries -74 through -65, which is 10 values and 182 to 191 unsigned. 27 zero
		// bytes remain after it.
		for (i=-74;i<-64;i++) {
			keybytes[1100]=(byte)i;
			if (authpack.sha1_32(keybytes)==975634170) break;
		}
		for (i=40;i<52;i++) {
			keybytes[1101]=(byte)i;
			if (authpack.sha1_32(keybytes)==992109283) break;
		}
		for (i=-2;i<10;i++) {
			keybytes[1102]=(byte)i;
			if (authpack.sha1_32(keybytes)==1297131048) break;
		}
		for (i=-105;i<-86;i++) {
			keybytes[1103]=(byte)i;
			if (authpack.sha1_32(keybytes)==38768009) break;
		}
		for (i=8;i<29;i++) {
			keybytes[1104]=(byte)i;
			if (authpack.sha1_32(keybytes)==247031404) break;
		}
		for (i=72;i<89;i++) {
			keybytes[1105]=(byte)i;
			if (authpack.sha1_32(keybytes)==-417273753) break;
		}
		for (i=-31;i<-1;i++) {
			keybytes[1106]=(byte)i;
			if (authpack.sha1_32(keybytes)==1429331244) break;
		}
		for (i=29;i<44;i++) {
			keybytes[1107]=(byte)i;
			if (authpack.sha1_32(keybytes)==2082958487) break;
		}
		for (i=65;i<82;i++) {
			keybytes[1108]=(byte)i;
			if (authpack.sha1_32(keybytes)==196884398) break;
		}
		for (i=-128;i<-120;i++) {
			keybytes[1109]=(byte)i;
			if (authpack.sha1_32(keybytes)==-1218201632) break;
		}
		for (i=95;i<115;i++) {
			keybytes[1110]=(byte)i;
			if (authpack.sha1_32(keybytes)==838213626) break;
		}
		for (i=37;i<45;i++) {
			keybytes[1111]=(byte)i;
			if (authpack.sha1_32(keybytes)==1745834526) break;
		}
		for (i=-69;i<-51;i++) {
			keybytes[1112]=(byte)i;
			if (authpack.sha1_32(keybytes)==543570645) break;
		}
		for (i=90;i<110;i++) {
			keybytes[1113]=(byte)i;
			if (authpack.sha1_32(keybytes)==-43480747) break;
		}
		for (i=84;i<103;i++) {
			keybytes[1114]=(byte)i;
			if (authpack.sha1_32(keybytes)==661872896) break;
		}
		for (i=99;i<119;i++) {
			keybytes[1115]=(byte)i;
			if (authpack.sha1_32(keybytes)==2006735270) break;
		}
		for (i=-88;i<-64;i++) {
			keybytes[1116]=(byte)i;
			if (authpack.sha1_32(keybytes)==150877955) break;
		}
		for (i=-113;i<-101;i++) {
			keybytes[1117]=(byte)i;
			if (authpack.sha1_32(keybytes)==1836121862) break;
		}
		for (i=-30;i<-13;i++) {
			keybytes[1118]=(byte)i;
			if (authpack.sha1_32(keybytes)==115824663) break;
		}
		for (i=-102;i<-87;i++) {
			keybytes[1119]=(byte)i;
			if (authpack.sha1_32(keybytes)==1517825528) break;
		}
		for (i=46;i<66;i++) {
			keybytes[1120]=(byte)i;
			if (authpack.sha1_32(keybytes)==1552791538) break;
		}
		for (i=43;i<66;i++) {
			keybytes[1121]=(byte)i;
			if (authpack.sha1_32(keybytes)==-766398707) break;
		}
		for (i=-69;i<-61;i++) {
			keybytes[1122]=(byte)i;
			if (authpack.sha1_32(keybytes)==-1753384951) break;
		}
		for (i=-93;i<-67;i++) {
			keybytes[1123]=(byte)i;
			if (authpack.sha1_32(keybytes)==-191212784) break;
		}
		for (i=-119;i<-107;i++) {
			keybytes[1124]=(byte)i;
			if (authpack.sha1_32(keybytes)==-360458176) break;
		}
		for (i=-95;i<-79;i++) {
			keybytes[1125]=(byte)i;
			if (authpack.sha1_32(keybytes)==-696229339) break;
		}
		for (i=-38;i<-28;i++) {
			keybytes[1126]=(byte)i;
			if (authpack.sha1_32(keybytes)==-711075161) break;
		}
		// Index 1127 is the last position, trying 37 through 50, which is 14 values. Here no zero
		// tail remains: the hash covers 1127 settled bytes plus this candidate.
		for (i=37;i<51;i++) {
			// Writing the final index completes the buffer; with no match, 50 is left here as in
			// any other step.
			keybytes[1127]=(byte)i;
			if (authpack.sha1_32(keybytes)==847295847) break;
		}
		// Returns the buffer built here. Each call repeats every step and allocates a new array,
		// and nothing is cached, so the returned array is the only copy of the result.
		return keybytes;
	}
}
