/*
 * Supplies named int constants for other code to read, in two blocks: literal integers laid out in
 * runs keyed by an upper- or lowercase letter and an optional digit, and fields that copy values
 * from R.id and, for thirteen of them, R.drawable. There are no methods and no mutable state, and
 * every member is public static final, so callers read fields directly with no instance or call
 * order involved. The literal runs never overlap in value, so each of the 392 literals is unique,
 * while the second block's values are not fixed in this class but taken from R.
 */
package app.base;

import com.brinodex.app.R;

/**
 * Final so no subclass can redeclare or hide these constants; since all members are static, code
 * reads them as ResourceIds2.name and never needs an instance.
 */
public final class ResourceIds2 {
	/**
	 * Each literal field is a constant variable under Java rules (static final int with a literal
	 * initialiser), so the compiler copies its value into every class that reads it, and it can
	 * serve as a switch case label; after a value changes here, callers compiled earlier keep the
	 * old number until rebuilt. This uppercase run without suffix rises from 2131362048 to
	 * 2131362165, though not in steps of one: B to C, for example, is a step of 3.
	 */
	public final static int resourceIdA = 2131362048;
	public final static int resourceIdB = 2131362050;
	public final static int resourceIdC = 2131362053;
	public final static int resourceIdD = 2131362054;
	public final static int resourceIdE = 2131362055;
	public final static int resourceIdF = 2131362057;
	public final static int resourceIdG = 2131362062;
	public final static int resourceIdH = 2131362069;
	public final static int resourceIdI = 2131362075;
	/**
	 * J through S take the ten consecutive values 2131362084 to 2131362093, the longest unbroken
	 * stretch in this run.
	 */
	public final static int resourceIdJ = 2131362084;
	public final static int resourceIdK = 2131362085;
	public final static int resourceIdL = 2131362086;
	public final static int resourceIdM = 2131362087;
	public final static int resourceIdN = 2131362088;
	public final static int resourceIdO = 2131362089;
	public final static int resourceIdP = 2131362090;
	public final static int resourceIdQ = 2131362091;
	public final static int resourceIdR = 2131362092;
	public final static int resourceIdS = 2131362093;
	public final static int resourceIdT = 2131362104;
	/**
	 * U sits 43 above T (2131362104 to 2131362147), the widest step in this run, so letter order
	 * here says nothing about spacing.
	 */
	public final static int resourceIdU = 2131362147;
	public final static int resourceIdV = 2131362148;
	public final static int resourceIdW = 2131362149;
	public final static int resourceIdX = 2131362163;
	public final static int resourceIdY = 2131362164;
	public final static int resourceIdZ = 2131362165;
	/**
	 * The lowercase run without suffix starts at 2131361806, the smallest literal in the class,
	 * and ends at 2131362032, sixteen below resourceIdA. By value the runs interleave as
	 * lowercase, uppercase, lowercase 0, uppercase 0 and so on up to uppercase 6, and each run's
	 * range ends before the next one begins; that is why no two literals share a value, and a new
	 * literal placed inside a run's range keeps that property only if it avoids the values already
	 * taken.
	 */
	public final static int resourceIdLowerA = 2131361806;
	/**
	 * b follows a by 61 (2131361806 to 2131361867), the widest step between neighbouring fields of
	 * any run.
	 */
	public final static int resourceIdLowerB = 2131361867;
	public final static int resourceIdLowerC = 2131361868;
	public final static int resourceIdLowerD = 2131361869;
	public final static int resourceIdLowerE = 2131361916;
	public final static int resourceIdLowerF = 2131361918;
	public final static int resourceIdLowerG = 2131361919;
	public final static int resourceIdLowerH = 2131361927;
	public final static int resourceIdLowerI = 2131361933;
	public final static int resourceIdLowerJ = 2131361941;
	public final static int resourceIdLowerK = 2131361945;
	public final static int resourceIdLowerL = 2131361955;
	public final static int resourceIdLowerM = 2131361958;
	public final static int resourceIdLowerN = 2131361961;
	public final static int resourceIdLowerO = 2131361962;
	public final static int resourceIdLowerP = 2131361968;
	public final static int resourceIdLowerQ = 2131361973;
	public final static int resourceIdLowerR = 2131361974;
	public final static int resourceIdLowerS = 2131361975;
	public final static int resourceIdLowerT = 2131361976;
	public final static int resourceIdLowerU = 2131361993;
	public final static int resourceIdLowerV = 2131362009;
	public final static int resourceIdLowerW = 2131362010;
	public final static int resourceIdLowerX = 2131362015;
	public final static int resourceIdLowerY = 2131362017;
	public final static int resourceIdLowerZ = 2131362032;
	/**
	 * Uppercase suffix-0 run covers 2131362234 to 2131362265, one above lowercase z0; its 26
	 * letters spread over 32 numbers because of gaps after E0 (2131362238 to 2131362241), after K0
	 * (2131362246 to 2131362248) and after S0 (2131362255 to 2131362259).
	 */
	public final static int resourceIdA0 = 2131362234;
	public final static int resourceIdB0 = 2131362235;
	public final static int resourceIdC0 = 2131362236;
	public final static int resourceIdD0 = 2131362237;
	public final static int resourceIdE0 = 2131362238;
	public final static int resourceIdF0 = 2131362241;
	public final static int resourceIdG0 = 2131362242;
	public final static int resourceIdH0 = 2131362243;
	public final static int resourceIdI0 = 2131362244;
	public final static int resourceIdJ0 = 2131362245;
	public final static int resourceIdK0 = 2131362246;
	public final static int resourceIdL0 = 2131362248;
	public final static int resourceIdM0 = 2131362249;
	public final static int resourceIdN0 = 2131362250;
	public final static int resourceIdO0 = 2131362251;
	public final static int resourceIdP0 = 2131362252;
	public final static int resourceIdQ0 = 2131362253;
	public final static int resourceIdR0 = 2131362254;
	public final static int resourceIdS0 = 2131362255;
	public final static int resourceIdT0 = 2131362259;
	public final static int resourceIdU0 = 2131362260;
	public final static int resourceIdV0 = 2131362261;
	public final static int resourceIdW0 = 2131362262;
	public final static int resourceIdX0 = 2131362263;
	public final static int resourceIdY0 = 2131362264;
	public final static int resourceIdZ0 = 2131362265;
	/**
	 * Lowercase suffix-0 run begins at 2131362166, one above resourceIdZ, and ends at 2131362233,
	 * one below resourceIdA0, so no unused number lies between these three runs.
	 */
	public final static int resourceIdLowerA0 = 2131362166;
	public final static int resourceIdLowerB0 = 2131362169;
	public final static int resourceIdLowerC0 = 2131362180;
	public final static int resourceIdLowerD0 = 2131362181;
	/**
	 * From e0 to f0 the value jumps 26, from 2131362184 to 2131362210, while the fourteen fields
	 * m0 to z0 below are consecutive, ending at 2131362233.
	 */
	public final static int resourceIdLowerE0 = 2131362184;
	public final static int resourceIdLowerF0 = 2131362210;
	public final static int resourceIdLowerG0 = 2131362211;
	public final static int resourceIdLowerH0 = 2131362212;
	public final static int resourceIdLowerI0 = 2131362213;
	public final static int resourceIdLowerJ0 = 2131362215;
	public final static int resourceIdLowerK0 = 2131362217;
	public final static int resourceIdLowerL0 = 2131362218;
	public final static int resourceIdLowerM0 = 2131362220;
	public final static int resourceIdLowerN0 = 2131362221;
	public final static int resourceIdLowerO0 = 2131362222;
	public final static int resourceIdLowerP0 = 2131362223;
	public final static int resourceIdLowerQ0 = 2131362224;
	public final static int resourceIdLowerR0 = 2131362225;
	public final static int resourceIdLowerS0 = 2131362226;
	public final static int resourceIdLowerT0 = 2131362227;
	public final static int resourceIdLowerU0 = 2131362228;
	public final static int resourceIdLowerV0 = 2131362229;
	public final static int resourceIdLowerW0 = 2131362230;
	public final static int resourceIdLowerX0 = 2131362231;
	public final static int resourceIdLowerY0 = 2131362232;
	public final static int resourceIdLowerZ0 = 2131362233;
	/**
	 * Uppercase suffix-1 run spans 2131362306 to 2131362407, a range of 101 and the widest of the
	 * suffixed uppercase runs, because of large steps such as K1 to L1 (2131362320 to 2131362345,
	 * a step of 25).
	 */
	public final static int resourceIdA1 = 2131362306;
	public final static int resourceIdB1 = 2131362307;
	public final static int resourceIdC1 = 2131362308;
	public final static int resourceIdD1 = 2131362309;
	public final static int resourceIdE1 = 2131362312;
	public final static int resourceIdF1 = 2131362313;
	public final static int resourceIdG1 = 2131362314;
	public final static int resourceIdH1 = 2131362316;
	public final static int resourceIdI1 = 2131362317;
	public final static int resourceIdJ1 = 2131362319;
	public final static int resourceIdK1 = 2131362320;
	public final static int resourceIdL1 = 2131362345;
	public final static int resourceIdM1 = 2131362348;
	public final static int resourceIdN1 = 2131362349;
	/**
	 * O1 jumps 35 above N1 (2131362349 to 2131362384), the widest step within any suffixed run.
	 */
	public final static int resourceIdO1 = 2131362384;
	public final static int resourceIdP1 = 2131362390;
	public final static int resourceIdQ1 = 2131362391;
	public final static int resourceIdR1 = 2131362392;
	public final static int resourceIdS1 = 2131362399;
	/**
	 * T1 through Z1 run consecutively from 2131362401 to 2131362407, and the lowercase suffix-2
	 * run picks up at 2131362408, one above Z1.
	 */
	public final static int resourceIdT1 = 2131362401;
	public final static int resourceIdU1 = 2131362402;
	public final static int resourceIdV1 = 2131362403;
	public final static int resourceIdW1 = 2131362404;
	public final static int resourceIdX1 = 2131362405;
	public final static int resourceIdY1 = 2131362406;
	public final static int resourceIdZ1 = 2131362407;
	/**
	 * Lowercase suffix-1 run: a1 to k1 take eleven consecutive values from 2131362266, one above
	 * resourceIdZ0. 2131362277 is skipped, l1 to t1 take 2131362278 to 2131362286, and then the
	 * steps widen to 7, 5 and 4 before x1 to z1 close at 2131362305.
	 */
	public final static int resourceIdLowerA1 = 2131362266;
	public final static int resourceIdLowerB1 = 2131362267;
	public final static int resourceIdLowerC1 = 2131362268;
	public final static int resourceIdLowerD1 = 2131362269;
	public final static int resourceIdLowerE1 = 2131362270;
	public final static int resourceIdLowerF1 = 2131362271;
	public final static int resourceIdLowerG1 = 2131362272;
	public final static int resourceIdLowerH1 = 2131362273;
	public final static int resourceIdLowerI1 = 2131362274;
	public final static int resourceIdLowerJ1 = 2131362275;
	public final static int resourceIdLowerK1 = 2131362276;
	public final static int resourceIdLowerL1 = 2131362278;
	public final static int resourceIdLowerM1 = 2131362279;
	public final static int resourceIdLowerN1 = 2131362280;
	public final static int resourceIdLowerO1 = 2131362281;
	public final static int resourceIdLowerP1 = 2131362282;
	public final static int resourceIdLowerQ1 = 2131362283;
	public final static int resourceIdLowerR1 = 2131362284;
	public final static int resourceIdLowerS1 = 2131362285;
	public final static int resourceIdLowerT1 = 2131362286;
	public final static int resourceIdLowerU1 = 2131362293;
	public final static int resourceIdLowerV1 = 2131362298;
	public final static int resourceIdLowerW1 = 2131362302;
	public final static int resourceIdLowerX1 = 2131362303;
	public final static int resourceIdLowerY1 = 2131362304;
	public final static int resourceIdLowerZ1 = 2131362305;
	/**
	 * Uppercase suffix-2 run: A2 to S2 are the nineteen consecutive values 2131362484 to
	 * 2131362502, T2 to Y2 the six values 2131362506 to 2131362511, and Z2 stands four above Y2 at
	 * 2131362515.
	 */
	public final static int resourceIdA2 = 2131362484;
	public final static int resourceIdB2 = 2131362485;
	public final static int resourceIdC2 = 2131362486;
	public final static int resourceIdD2 = 2131362487;
	public final static int resourceIdE2 = 2131362488;
	public final static int resourceIdF2 = 2131362489;
	public final static int resourceIdG2 = 2131362490;
	public final static int resourceIdH2 = 2131362491;
	public final static int resourceIdI2 = 2131362492;
	public final static int resourceIdJ2 = 2131362493;
	public final static int resourceIdK2 = 2131362494;
	public final static int resourceIdL2 = 2131362495;
	public final static int resourceIdM2 = 2131362496;
	public final static int resourceIdN2 = 2131362497;
	public final static int resourceIdO2 = 2131362498;
	public final static int resourceIdP2 = 2131362499;
	public final static int resourceIdQ2 = 2131362500;
	public final static int resourceIdR2 = 2131362501;
	public final static int resourceIdS2 = 2131362502;
	public final static int resourceIdT2 = 2131362506;
	public final static int resourceIdU2 = 2131362507;
	public final static int resourceIdV2 = 2131362508;
	public final static int resourceIdW2 = 2131362509;
	public final static int resourceIdX2 = 2131362510;
	public final static int resourceIdY2 = 2131362511;
	public final static int resourceIdZ2 = 2131362515;
	/**
	 * Lowercase suffix-2 run spans 2131362408 to 2131362483; the step from e2 to f2 is 21
	 * (2131362414 to 2131362435), and several neighbours sit two apart, such as c2 and d2
	 * (2131362410 and 2131362412).
	 */
	public final static int resourceIdLowerA2 = 2131362408;
	public final static int resourceIdLowerB2 = 2131362409;
	public final static int resourceIdLowerC2 = 2131362410;
	public final static int resourceIdLowerD2 = 2131362412;
	public final static int resourceIdLowerE2 = 2131362414;
	public final static int resourceIdLowerF2 = 2131362435;
	public final static int resourceIdLowerG2 = 2131362437;
	public final static int resourceIdLowerH2 = 2131362439;
	public final static int resourceIdLowerI2 = 2131362441;
	public final static int resourceIdLowerJ2 = 2131362442;
	public final static int resourceIdLowerK2 = 2131362450;
	public final static int resourceIdLowerL2 = 2131362451;
	public final static int resourceIdLowerM2 = 2131362454;
	public final static int resourceIdLowerN2 = 2131362457;
	public final static int resourceIdLowerO2 = 2131362458;
	public final static int resourceIdLowerP2 = 2131362459;
	public final static int resourceIdLowerQ2 = 2131362462;
	public final static int resourceIdLowerR2 = 2131362465;
	public final static int resourceIdLowerS2 = 2131362475;
	public final static int resourceIdLowerT2 = 2131362476;
	public final static int resourceIdLowerU2 = 2131362477;
	public final static int resourceIdLowerV2 = 2131362478;
	public final static int resourceIdLowerW2 = 2131362479;
	public final static int resourceIdLowerX2 = 2131362481;
	public final static int resourceIdLowerY2 = 2131362482;
	public final static int resourceIdLowerZ2 = 2131362483;
	/**
	 * Uppercase suffix-3 run: A3 and B3 are 2131362645 and 2131362646, one above lowercase z3; C3
	 * starts 10 higher at 2131362656, and C3 through Z3 are the 24 consecutive values up to
	 * 2131362679.
	 */
	public final static int resourceIdA3 = 2131362645;
	public final static int resourceIdB3 = 2131362646;
	public final static int resourceIdC3 = 2131362656;
	public final static int resourceIdD3 = 2131362657;
	public final static int resourceIdE3 = 2131362658;
	public final static int resourceIdF3 = 2131362659;
	public final static int resourceIdG3 = 2131362660;
	public final static int resourceIdH3 = 2131362661;
	public final static int resourceIdI3 = 2131362662;
	public final static int resourceIdJ3 = 2131362663;
	public final static int resourceIdK3 = 2131362664;
	public final static int resourceIdL3 = 2131362665;
	public final static int resourceIdM3 = 2131362666;
	public final static int resourceIdN3 = 2131362667;
	public final static int resourceIdO3 = 2131362668;
	public final static int resourceIdP3 = 2131362669;
	public final static int resourceIdQ3 = 2131362670;
	public final static int resourceIdR3 = 2131362671;
	public final static int resourceIdS3 = 2131362672;
	public final static int resourceIdT3 = 2131362673;
	public final static int resourceIdU3 = 2131362674;
	public final static int resourceIdV3 = 2131362675;
	public final static int resourceIdW3 = 2131362676;
	public final static int resourceIdX3 = 2131362677;
	public final static int resourceIdY3 = 2131362678;
	public final static int resourceIdZ3 = 2131362679;
	/**
	 * Lowercase suffix-3 run has the widest range of the suffixed runs, 2131362516 to 2131362644
	 * (128), one above Z2 at its low end and one below A3 at its high end; its longest consecutive
	 * stretch is l3 to t3, 2131362589 to 2131362597.
	 */
	public final static int resourceIdLowerA3 = 2131362516;
	public final static int resourceIdLowerB3 = 2131362517;
	public final static int resourceIdLowerC3 = 2131362520;
	public final static int resourceIdLowerD3 = 2131362536;
	public final static int resourceIdLowerE3 = 2131362551;
	public final static int resourceIdLowerF3 = 2131362568;
	public final static int resourceIdLowerG3 = 2131362569;
	public final static int resourceIdLowerH3 = 2131362577;
	public final static int resourceIdLowerI3 = 2131362581;
	public final static int resourceIdLowerJ3 = 2131362585;
	public final static int resourceIdLowerK3 = 2131362587;
	public final static int resourceIdLowerL3 = 2131362589;
	public final static int resourceIdLowerM3 = 2131362590;
	public final static int resourceIdLowerN3 = 2131362591;
	public final static int resourceIdLowerO3 = 2131362592;
	public final static int resourceIdLowerP3 = 2131362593;
	public final static int resourceIdLowerQ3 = 2131362594;
	public final static int resourceIdLowerR3 = 2131362595;
	public final static int resourceIdLowerS3 = 2131362596;
	public final static int resourceIdLowerT3 = 2131362597;
	public final static int resourceIdLowerU3 = 2131362612;
	public final static int resourceIdLowerV3 = 2131362613;
	/**
	 * w3 jumps 25 above v3, from 2131362613 to 2131362638.
	 */
	public final static int resourceIdLowerW3 = 2131362638;
	public final static int resourceIdLowerX3 = 2131362642;
	public final static int resourceIdLowerY3 = 2131362643;
	public final static int resourceIdLowerZ3 = 2131362644;
	/**
	 * Uppercase suffix-4 run has no gaps: each value is 2131362706 plus the letter's zero-based
	 * position, so M4 at position 12 is 2131362718 and Z4 at position 25 is 2131362731.
	 */
	public final static int resourceIdA4 = 2131362706;
	public final static int resourceIdB4 = 2131362707;
	public final static int resourceIdC4 = 2131362708;
	public final static int resourceIdD4 = 2131362709;
	public final static int resourceIdE4 = 2131362710;
	public final static int resourceIdF4 = 2131362711;
	public final static int resourceIdG4 = 2131362712;
	public final static int resourceIdH4 = 2131362713;
	public final static int resourceIdI4 = 2131362714;
	public final static int resourceIdJ4 = 2131362715;
	public final static int resourceIdK4 = 2131362716;
	public final static int resourceIdL4 = 2131362717;
	public final static int resourceIdM4 = 2131362718;
	public final static int resourceIdN4 = 2131362719;
	public final static int resourceIdO4 = 2131362720;
	public final static int resourceIdP4 = 2131362721;
	public final static int resourceIdQ4 = 2131362722;
	public final static int resourceIdR4 = 2131362723;
	public final static int resourceIdS4 = 2131362724;
	public final static int resourceIdT4 = 2131362725;
	public final static int resourceIdU4 = 2131362726;
	public final static int resourceIdV4 = 2131362727;
	public final static int resourceIdW4 = 2131362728;
	public final static int resourceIdX4 = 2131362729;
	public final static int resourceIdY4 = 2131362730;
	public final static int resourceIdZ4 = 2131362731;
	/**
	 * Lowercase suffix-4 run likewise has no gaps: the value is 2131362680 plus the letter
	 * position, so m4 is 2131362692 and z4 is 2131362705, one below A4.
	 */
	public final static int resourceIdLowerA4 = 2131362680;
	public final static int resourceIdLowerB4 = 2131362681;
	public final static int resourceIdLowerC4 = 2131362682;
	public final static int resourceIdLowerD4 = 2131362683;
	public final static int resourceIdLowerE4 = 2131362684;
	public final static int resourceIdLowerF4 = 2131362685;
	public final static int resourceIdLowerG4 = 2131362686;
	public final static int resourceIdLowerH4 = 2131362687;
	public final static int resourceIdLowerI4 = 2131362688;
	public final static int resourceIdLowerJ4 = 2131362689;
	public final static int resourceIdLowerK4 = 2131362690;
	public final static int resourceIdLowerL4 = 2131362691;
	public final static int resourceIdLowerM4 = 2131362692;
	public final static int resourceIdLowerN4 = 2131362693;
	public final static int resourceIdLowerO4 = 2131362694;
	public final static int resourceIdLowerP4 = 2131362695;
	public final static int resourceIdLowerQ4 = 2131362696;
	public final static int resourceIdLowerR4 = 2131362697;
	public final static int resourceIdLowerS4 = 2131362698;
	public final static int resourceIdLowerT4 = 2131362699;
	public final static int resourceIdLowerU4 = 2131362700;
	public final static int resourceIdLowerV4 = 2131362701;
	public final static int resourceIdLowerW4 = 2131362702;
	public final static int resourceIdLowerX4 = 2131362703;
	public final static int resourceIdLowerY4 = 2131362704;
	public final static int resourceIdLowerZ4 = 2131362705;
	/**
	 * Uppercase suffix-5 run starts at 2131362759 and climbs by one except for a single skip after
	 * I5; 2131362768 is assigned to no field in this class.
	 */
	public final static int resourceIdA5 = 2131362759;
	public final static int resourceIdB5 = 2131362760;
	public final static int resourceIdC5 = 2131362761;
	public final static int resourceIdD5 = 2131362762;
	public final static int resourceIdE5 = 2131362763;
	public final static int resourceIdF5 = 2131362764;
	public final static int resourceIdG5 = 2131362765;
	public final static int resourceIdH5 = 2131362766;
	public final static int resourceIdI5 = 2131362767;
	/**
	 * From J5 onward each value is 2131362759 plus the letter position plus 1: J5 at position 9
	 * gives 2131362769, and Z5 at position 25 gives 2131362785.
	 */
	public final static int resourceIdJ5 = 2131362769;
	public final static int resourceIdK5 = 2131362770;
	public final static int resourceIdL5 = 2131362771;
	public final static int resourceIdM5 = 2131362772;
	public final static int resourceIdN5 = 2131362773;
	public final static int resourceIdO5 = 2131362774;
	public final static int resourceIdP5 = 2131362775;
	public final static int resourceIdQ5 = 2131362776;
	public final static int resourceIdR5 = 2131362777;
	public final static int resourceIdS5 = 2131362778;
	public final static int resourceIdT5 = 2131362779;
	public final static int resourceIdU5 = 2131362780;
	public final static int resourceIdV5 = 2131362781;
	public final static int resourceIdW5 = 2131362782;
	public final static int resourceIdX5 = 2131362783;
	public final static int resourceIdY5 = 2131362784;
	public final static int resourceIdZ5 = 2131362785;
	/**
	 * Lowercase suffix-5 run: a5 is 2131362732, one above Z4, and b5 is 2131362733; c5 skips
	 * 2131362734, so from c5 on each value is 2131362732 plus position plus 1, making z5
	 * 2131362758, one below A5.
	 */
	public final static int resourceIdLowerA5 = 2131362732;
	public final static int resourceIdLowerB5 = 2131362733;
	public final static int resourceIdLowerC5 = 2131362735;
	public final static int resourceIdLowerD5 = 2131362736;
	public final static int resourceIdLowerE5 = 2131362737;
	public final static int resourceIdLowerF5 = 2131362738;
	public final static int resourceIdLowerG5 = 2131362739;
	public final static int resourceIdLowerH5 = 2131362740;
	public final static int resourceIdLowerI5 = 2131362741;
	public final static int resourceIdLowerJ5 = 2131362742;
	public final static int resourceIdLowerK5 = 2131362743;
	public final static int resourceIdLowerL5 = 2131362744;
	public final static int resourceIdLowerM5 = 2131362745;
	public final static int resourceIdLowerN5 = 2131362746;
	public final static int resourceIdLowerO5 = 2131362747;
	public final static int resourceIdLowerP5 = 2131362748;
	public final static int resourceIdLowerQ5 = 2131362749;
	public final static int resourceIdLowerR5 = 2131362750;
	public final static int resourceIdLowerS5 = 2131362751;
	public final static int resourceIdLowerT5 = 2131362752;
	public final static int resourceIdLowerU5 = 2131362753;
	public final static int resourceIdLowerV5 = 2131362754;
	public final static int resourceIdLowerW5 = 2131362755;
	public final static int resourceIdLowerX5 = 2131362756;
	public final static int resourceIdLowerY5 = 2131362757;
	public final static int resourceIdLowerZ5 = 2131362758;
	/**
	 * Suffix 6 is the only uppercase run that stops after two letters: A6 and B6 are 2131362825
	 * and 2131362826, the largest literals in the class and eight above lowercase z6, the only gap
	 * between runs besides the sixteen between lowercase z and resourceIdA.
	 */
	public final static int resourceIdA6 = 2131362825;
	public final static int resourceIdB6 = 2131362826;
	/**
	 * Lowercase suffix-6 run: a6 to m6 are the thirteen consecutive values from 2131362786, one
	 * above Z5; n6 is 2131362803, o6 to q6 take 2131362805 to 2131362807, 2131362808 is skipped,
	 * and r6 to z6 end at 2131362817.
	 */
	public final static int resourceIdLowerA6 = 2131362786;
	public final static int resourceIdLowerB6 = 2131362787;
	public final static int resourceIdLowerC6 = 2131362788;
	public final static int resourceIdLowerD6 = 2131362789;
	public final static int resourceIdLowerE6 = 2131362790;
	public final static int resourceIdLowerF6 = 2131362791;
	public final static int resourceIdLowerG6 = 2131362792;
	public final static int resourceIdLowerH6 = 2131362793;
	public final static int resourceIdLowerI6 = 2131362794;
	public final static int resourceIdLowerJ6 = 2131362795;
	public final static int resourceIdLowerK6 = 2131362796;
	public final static int resourceIdLowerL6 = 2131362797;
	public final static int resourceIdLowerM6 = 2131362798;
	public final static int resourceIdLowerN6 = 2131362803;
	public final static int resourceIdLowerO6 = 2131362805;
	public final static int resourceIdLowerP6 = 2131362806;
	public final static int resourceIdLowerQ6 = 2131362807;
	public final static int resourceIdLowerR6 = 2131362809;
	public final static int resourceIdLowerS6 = 2131362810;
	public final static int resourceIdLowerT6 = 2131362811;
	public final static int resourceIdLowerU6 = 2131362812;
	public final static int resourceIdLowerV6 = 2131362813;
	public final static int resourceIdLowerW6 = 2131362814;
	public final static int resourceIdLowerX6 = 2131362815;
	public final static int resourceIdLowerY6 = 2131362816;
	public final static int resourceIdLowerZ6 = 2131362817;

    // Fields callers use, pointing at the app's own resources.
    public static final int actionArea = R.id.actionArea;
    /**
     * From here on, fields copy values from R instead of holding literals, so their numbers are
     * set wherever R's members are defined; each id field has the same name as the R.id member it
     * reads, while the drawable fields use camel case for underscore-named R.drawable members.
     */
    public static final int actionButton = R.id.actionButton;
    public static final int actionImage = R.id.actionImage;
    public static final int actionLayout = R.id.actionLayout;
    /**
     * Reads R.id.action_button, a separate R member from R.id.actionButton just above; the same
     * split between camel-case and underscore forms recurs for menu_button, submit_button,
     * tab_layout, title_text and view_pager, so callers need the form that names the R member they
     * want.
     */
    public static final int action_button = R.id.action_button;
    public static final int ad_container = R.id.ad_container;
    public static final int add_local_button = R.id.add_local_button;
    public static final int add_remote_button = R.id.add_remote_button;
    public static final int albumArt = R.id.albumArt;
    public static final int albumTitle = R.id.albumTitle;
    public static final int alertDialogMessage = R.id.alertDialogMessage;
    public static final int alertTitleText = R.id.alertTitleText;
    public static final int appIcon = R.id.appIcon;
    public static final int appNameText = R.id.appNameText;
    public static final int appVersionText = R.id.appVersionText;
    public static final int artistName = R.id.artistName;
    public static final int authorText = R.id.authorText;
    public static final int backArea = R.id.backArea;
    public static final int backButton = R.id.backButton;
    public static final int background = R.id.background;
    public static final int backgroundImage = R.id.backgroundImage;
    public static final int backgroundLayout = R.id.backgroundLayout;
    public static final int backgroundView = R.id.backgroundView;
    public static final int bottomActions = R.id.bottomActions;
    public static final int bottomBar = R.id.bottomBar;
    public static final int bottomDivider = R.id.bottomDivider;
    public static final int bottomMenuButton = R.id.bottomMenuButton;
    public static final int bottomSheet = R.id.bottomSheet;
    public static final int brightnessSeekBar = R.id.brightnessSeekBar;
    public static final int cancelButton = R.id.cancelButton;
    public static final int checkImage = R.id.checkImage;
    public static final int checkbox = R.id.checkbox;
    public static final int clearSelectionButton = R.id.clearSelectionButton;
    public static final int clear_button = R.id.clear_button;
    public static final int close_search_button = R.id.close_search_button;
    public static final int confirmButton = R.id.confirmButton;
    public static final int congratsSubtitle = R.id.congratsSubtitle;
    public static final int contactText = R.id.contactText;
    public static final int contentView = R.id.contentView;
    public static final int content_layout = R.id.content_layout;
    public static final int coordinator = R.id.coordinator;
    public static final int copyrightText = R.id.copyrightText;
    public static final int countText = R.id.countText;
    public static final int coverArt = R.id.coverArt;
    public static final int coverImage = R.id.coverImage;
    /**
     * The delete entries come in two sets, deleteButton to deleteText in camel case and the seven
     * delete_dialog entries in underscores; deleteCancelButton and delete_dialog_cancel, like
     * deleteConfirmButton and delete_dialog_confirm, read different R.id members.
     */
    public static final int deleteButton = R.id.deleteButton;
    public static final int deleteCancelButton = R.id.deleteCancelButton;
    public static final int deleteConfirmButton = R.id.deleteConfirmButton;
    public static final int deleteFilesSwitch = R.id.deleteFilesSwitch;
    public static final int deleteFilesText = R.id.deleteFilesText;
    public static final int deleteIcon = R.id.deleteIcon;
    public static final int deleteMessage = R.id.deleteMessage;
    public static final int deleteText = R.id.deleteText;
    public static final int delete_dialog_cancel = R.id.delete_dialog_cancel;
    public static final int delete_dialog_confirm = R.id.delete_dialog_confirm;
    public static final int delete_dialog_layout = R.id.delete_dialog_layout;
    public static final int delete_dialog_line_horizontal = R.id.delete_dialog_line_horizontal;
    public static final int delete_dialog_line_vertical = R.id.delete_dialog_line_vertical;
    public static final int delete_dialog_message = R.id.delete_dialog_message;
    public static final int delete_dialog_title = R.id.delete_dialog_title;
    public static final int deselectAllButton = R.id.deselectAllButton;
    public static final int dialogLayout = R.id.dialogLayout;
    public static final int dialogMessage = R.id.dialogMessage;
    public static final int dialogRoot = R.id.dialogRoot;
    /**
     * The four upsell fields sit between dialogRoot and dialogTitle, while every other field in
     * this block follows ASCII order of its name, with capitals before the underscore
     * (actionLayout before action_button); searching by name order has to allow for this spot.
     */
    public static final int upsellClose = R.id.upsellClose;
    public static final int upsellText = R.id.upsellText;
    public static final int upsellTitle = R.id.upsellTitle;
    public static final int upsellUpgrade = R.id.upsellUpgrade;
    public static final int dialogTitle = R.id.dialogTitle;
    public static final int dir_dropdown_freeSpace = R.id.dir_dropdown_freeSpace;
    public static final int dir_dropdown_icon = R.id.dir_dropdown_icon;
    public static final int dir_dropdown_name = R.id.dir_dropdown_name;
    public static final int divider = R.id.divider;
    public static final int dividerView = R.id.dividerView;
    public static final int downloadButton = R.id.downloadButton;
    public static final int downloadLabel = R.id.downloadLabel;
    public static final int drawer_layout = R.id.drawer_layout;
    public static final int durationText = R.id.durationText;
    public static final int editTextDialogInput = R.id.editTextDialogInput;
    public static final int editTextDialogMessage = R.id.editTextDialogMessage;
    public static final int emptyIcon = R.id.emptyIcon;
    public static final int emptyText = R.id.emptyText;
    public static final int emptyView = R.id.emptyView;
    public static final int emptyViewText = R.id.emptyViewText;
    public static final int equalizerView = R.id.equalizerView;
    public static final int errorMessage = R.id.errorMessage;
    public static final int errorText = R.id.errorText;
    public static final int errorTitle = R.id.errorTitle;
    public static final int feedbackLayout = R.id.feedbackLayout;
    public static final int fileList = R.id.fileList;
    public static final int firstDivider = R.id.firstDivider;
    /**
     * firstEqualizerBar goes with secondEqualizerBar and thirdEqualizerBar further down; this
     * class defines only these three numbered bar fields, separate from equalizerView.
     */
    public static final int firstEqualizerBar = R.id.firstEqualizerBar;
    public static final int firstIcon = R.id.firstIcon;
    public static final int firstInput = R.id.firstInput;
    public static final int firstSettingSwitch = R.id.firstSettingSwitch;
    public static final int firstTip = R.id.firstTip;
    public static final int folder_list = R.id.folder_list;
    public static final int folder_name = R.id.folder_name;
    public static final int fragmentContainer = R.id.fragmentContainer;
    public static final int hintText = R.id.hintText;
    public static final int iconImage = R.id.iconImage;
    public static final int infoText = R.id.infoText;
    public static final int inputField = R.id.inputField;
    public static final int inputTitle = R.id.inputTitle;
    public static final int input_group = R.id.input_group;
    public static final int itemLayout = R.id.itemLayout;
    public static final int itemList = R.id.itemList;
    public static final int labelText = R.id.labelText;
    public static final int licenseBody = R.id.licenseBody;
    public static final int licenseContainer = R.id.licenseContainer;
    public static final int licenseIcon = R.id.licenseIcon;
    public static final int licenseItem = R.id.licenseItem;
    public static final int licenseLayout = R.id.licenseLayout;
    public static final int licenseName = R.id.licenseName;
    public static final int licenseText = R.id.licenseText;
    public static final int licenseTitle = R.id.licenseTitle;
    public static final int listContainer = R.id.listContainer;
    public static final int listTitle = R.id.listTitle;
    public static final int logo = R.id.logo;
    public static final int logoImage = R.id.logoImage;
    public static final int menuButton = R.id.menuButton;
    public static final int menuCopy = R.id.menuCopy;
    public static final int menuDelete = R.id.menuDelete;
    public static final int menuInfo = R.id.menuInfo;
    public static final int menuMove = R.id.menuMove;
    public static final int menuSelect = R.id.menuSelect;
    public static final int menu_button = R.id.menu_button;
    public static final int messageClose = R.id.messageClose;
    public static final int messageConfirm = R.id.messageConfirm;
    public static final int messageHint = R.id.messageHint;
    public static final int messageText = R.id.messageText;
    public static final int messageTitle = R.id.messageTitle;
    /**
     * Nine fields start with miniPlayer; miniPlayerPlayButton and miniPlayerPlayPause read
     * different R.id members, as do miniPlayerArt and the unprefixed albumArt, coverArt and
     * coverImage, so a lookup has to use the name declared for the view it targets.
     */
    public static final int miniPlayer = R.id.miniPlayer;
    public static final int miniPlayerAction = R.id.miniPlayerAction;
    public static final int miniPlayerArt = R.id.miniPlayerArt;
    public static final int miniPlayerBackground = R.id.miniPlayerBackground;
    public static final int miniPlayerContainer = R.id.miniPlayerContainer;
    public static final int miniPlayerPlayButton = R.id.miniPlayerPlayButton;
    public static final int miniPlayerPlayPause = R.id.miniPlayerPlayPause;
    public static final int miniPlayerProgress = R.id.miniPlayerProgress;
    public static final int miniPlayerTitle = R.id.miniPlayerTitle;
    public static final int more_button = R.id.more_button;
    /**
     * Ordinal nav entries run first to fifth, alongside nav_ad_free_item, nav_folder,
     * nav_header_image, nav_spinner and nav_up; ASCII order puts fifth before first and fourth
     * after folder, so position in this list does not follow the ordinal.
     */
    public static final int nav_ad_free_item = R.id.nav_ad_free_item;
    public static final int nav_fifth_item = R.id.nav_fifth_item;
    public static final int nav_first_item = R.id.nav_first_item;
    public static final int nav_folder = R.id.nav_folder;
    public static final int nav_fourth_item = R.id.nav_fourth_item;
    public static final int nav_header_image = R.id.nav_header_image;
    public static final int nav_second_item = R.id.nav_second_item;
    public static final int nav_spinner = R.id.nav_spinner;
    public static final int nav_third_item = R.id.nav_third_item;
    public static final int nav_up = R.id.nav_up;
    public static final int navigation_view = R.id.navigation_view;
    public static final int new_folder = R.id.new_folder;
    public static final int nextButton = R.id.nextButton;
    public static final int okButton = R.id.okButton;
    public static final int optionClose = R.id.optionClose;
    public static final int optionConfirm = R.id.optionConfirm;
    public static final int optionTitle = R.id.optionTitle;
    /**
     * First of the thirteen R.drawable fields in this block, which name drawable resources rather
     * than view ids; pause, progress, resume, unselected and warning each come as a Dark and Light
     * pair, five pairs in all, while selectedIcon, thumbnailMulti and thumbnailSingle have no such
     * pair.
     */
    public static final int pauseIconDark = R.drawable.pause_icon_dark;
    public static final int pauseIconLight = R.drawable.pause_icon_light;
    public static final int placeholder_layout = R.id.placeholder_layout;
    public static final int playAllButton = R.id.playAllButton;
    public static final int playButton = R.id.playButton;
    public static final int playLabel = R.id.playLabel;
    public static final int playPauseButton = R.id.playPauseButton;
    public static final int playerLayout = R.id.playerLayout;
    public static final int playlistButton = R.id.playlistButton;
    public static final int positionText = R.id.positionText;
    public static final int previousButton = R.id.previousButton;
    public static final int progressBar = R.id.progressBar;
    /**
     * progressDrawableDark and progressDrawableLight read R.drawable, whereas progressBar just
     * above and progressMessage and progressText below read R.id; the shared prefix does not mean
     * a shared resource type.
     */
    public static final int progressDrawableDark = R.drawable.progress_drawable_dark;
    public static final int progressDrawableLight = R.drawable.progress_drawable_light;
    public static final int progressMessage = R.id.progressMessage;
    public static final int progressText = R.id.progressText;
    public static final int promoBar = R.id.promoBar;
    public static final int rate_image = R.id.rate_image;
    public static final int recyclerView = R.id.recyclerView;
    public static final int refresh_button = R.id.refresh_button;
    public static final int remote_sheet = R.id.remote_sheet;
    public static final int repeatButton = R.id.repeatButton;
    public static final int result_group = R.id.result_group;
    /**
     * resumeIconDark and resumeIconLight carry the same Dark and Light suffixes as pauseIconDark
     * and pauseIconLight, so a suffix chosen for one pair names the matching field of the other.
     */
    public static final int resumeIconDark = R.drawable.resume_icon_dark;
    public static final int resumeIconLight = R.drawable.resume_icon_light;
    public static final int rootLayout = R.id.rootLayout;
    public static final int search_button = R.id.search_button;
    public static final int search_container = R.id.search_container;
    public static final int search_icon = R.id.search_icon;
    public static final int search_input = R.id.search_input;
    public static final int secondDivider = R.id.secondDivider;
    public static final int secondEqualizerBar = R.id.secondEqualizerBar;
    public static final int secondIcon = R.id.secondIcon;
    public static final int secondInput = R.id.secondInput;
    public static final int secondSettingSwitch = R.id.secondSettingSwitch;
    public static final int secondTip = R.id.secondTip;
    public static final int secondaryText = R.id.secondaryText;
    public static final int seekBar = R.id.seekBar;
    public static final int selectAll = R.id.selectAll;
    public static final int selectAllButton = R.id.selectAllButton;
    public static final int selectButton = R.id.selectButton;
    public static final int selectTitle = R.id.selectTitle;
    /**
     * selectedIcon is a single R.drawable field, while unselectedIcon exists only as the Dark and
     * Light fields further down.
     */
    public static final int selectedIcon = R.drawable.selected_icon;
    public static final int selectionBar = R.id.selectionBar;
    public static final int selectionCount = R.id.selectionCount;
    public static final int selectionLayout = R.id.selectionLayout;
    public static final int sizeText = R.id.sizeText;
    public static final int speed_list = R.id.speed_list;
    public static final int statusBarView = R.id.statusBarView;
    public static final int statusIcon = R.id.statusIcon;
    public static final int statusText = R.id.statusText;
    public static final int submitButton = R.id.submitButton;
    public static final int submit_button = R.id.submit_button;
    public static final int subtitleText = R.id.subtitleText;
    public static final int summary_text = R.id.summary_text;
    public static final int switch_play_in_background = R.id.switch_play_in_background;
    public static final int switch_resume_audio_queue = R.id.switch_resume_audio_queue;
    /**
     * tabLayout and tab_layout read two different R.id members, as do viewPager and view_pager
     * further down; tab_divider, tab_icon, tab_label and tab_title sit between the first pair in
     * name order.
     */
    public static final int tabLayout = R.id.tabLayout;
    public static final int tab_divider = R.id.tab_divider;
    public static final int tab_icon = R.id.tab_icon;
    public static final int tab_label = R.id.tab_label;
    public static final int tab_layout = R.id.tab_layout;
    public static final int tab_title = R.id.tab_title;
    public static final int thirdEqualizerBar = R.id.thirdEqualizerBar;
    public static final int thumbnailImage = R.id.thumbnailImage;
    /**
     * thumbnailMulti and thumbnailSingle read R.drawable, while thumbnailImage just above reads
     * R.id, so of the three only thumbnailImage names a view.
     */
    public static final int thumbnailMulti = R.drawable.thumbnail_multi;
    public static final int thumbnailSingle = R.drawable.thumbnail_single;
    public static final int titleBack = R.id.titleBack;
    public static final int titleBar = R.id.titleBar;
    public static final int titleText = R.id.titleText;
    public static final int titleView = R.id.titleView;
    /**
     * title_text, titleText and titleView are three distinct R.id members, so code finding one of
     * them cannot use another's constant.
     */
    public static final int title_text = R.id.title_text;
    public static final int torrentDetails = R.id.torrentDetails;
    public static final int trackList = R.id.trackList;
    public static final int trackTitle = R.id.trackTitle;
    public static final int unseenMarker = R.id.unseenMarker;
    public static final int unselectedIconDark = R.drawable.unselected_icon_dark;
    public static final int unselectedIconLight = R.drawable.unselected_icon_light;
    public static final int valueText = R.id.valueText;
    public static final int versionText = R.id.versionText;
    public static final int videoListBack = R.id.videoListBack;
    public static final int videoListTitle = R.id.videoListTitle;
    public static final int videoRecycler = R.id.videoRecycler;
    public static final int viewFlipper = R.id.viewFlipper;
    public static final int viewPager = R.id.viewPager;
    public static final int view_pager = R.id.view_pager;
    public static final int volumeSeekBar = R.id.volumeSeekBar;
    public static final int wait_message = R.id.wait_message;
    /**
     * warningBackgroundDark and warningBackgroundLight close the five Dark and Light drawable
     * pairs; the three web fields after them read R.id again.
     */
    public static final int warningBackgroundDark = R.drawable.warning_background_dark;
    public static final int warningBackgroundLight = R.drawable.warning_background_light;
    public static final int webContainer = R.id.webContainer;
    public static final int webView = R.id.webView;
    /**
     * Any field in this block whose R member is not itself a constant variable gets its value
     * during class initialisation, in declaration order, the first time the class is used.
     */
    public static final int websiteText = R.id.websiteText;
}
