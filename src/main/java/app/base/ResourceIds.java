package app.base;

/**
 * 常量资源ID
 * drawable 资源ID（类型 0x7f08），按资源条目序号命名
 */
public final class ResourceIds {

    /**
     * Each value is a packed resource ID of the form 0xPPTTEEEE: package 0x7f, type 0x08, then a
     * 16-bit entry index. For example, 2131230976 is 0x7f080100, which is package 0x7f, type 0x08,
     * entry 0x0100.
     */
    public static final int DRAWABLE_000 = 2131230976;
    public static final int DRAWABLE_001 = 2131230977;
    /**
     * Suffixes skip numbers, such as 002 and 009, where no constant is defined. Do not renumber
     * the remaining names to close the gaps, because the suffix must keep matching the value.
     */
    public static final int DRAWABLE_003 = 2131230979;
    public static final int DRAWABLE_004 = 2131230980;
    public static final int DRAWABLE_005 = 2131230981;
    public static final int DRAWABLE_006 = 2131230982;
    public static final int DRAWABLE_007 = 2131230983;
    public static final int DRAWABLE_008 = 2131230984;
    public static final int DRAWABLE_010 = 2131230986;
    public static final int DRAWABLE_011 = 2131230987;
    public static final int DRAWABLE_014 = 2131230990;
    public static final int DRAWABLE_015 = 2131230991;
    public static final int DRAWABLE_016 = 2131230992;
    public static final int DRAWABLE_017 = 2131230993;
    public static final int DRAWABLE_018 = 2131230994;
    public static final int DRAWABLE_019 = 2131230995;
    public static final int DRAWABLE_022 = 2131230998;
    public static final int DRAWABLE_023 = 2131230999;
    public static final int DRAWABLE_024 = 2131231000;
    public static final int DRAWABLE_025 = 2131231001;
    public static final int DRAWABLE_026 = 2131231002;
    public static final int DRAWABLE_027 = 2131231003;
    public static final int DRAWABLE_028 = 2131231004;
    public static final int DRAWABLE_029 = 2131231005;
    public static final int DRAWABLE_030 = 2131231006;
    public static final int DRAWABLE_031 = 2131231007;
    public static final int DRAWABLE_032 = 2131231008;
    public static final int DRAWABLE_033 = 2131231009;
    public static final int DRAWABLE_034 = 2131231010;
    public static final int DRAWABLE_035 = 2131231011;
    public static final int DRAWABLE_037 = 2131231013;
    public static final int DRAWABLE_038 = 2131231014;
    public static final int DRAWABLE_039 = 2131231015;
    public static final int DRAWABLE_040 = 2131231016;
    public static final int DRAWABLE_041 = 2131231017;
    public static final int DRAWABLE_042 = 2131231018;
    public static final int DRAWABLE_043 = 2131231019;
    public static final int DRAWABLE_044 = 2131231020;
    public static final int DRAWABLE_049 = 2131231025;
    /**
     * The suffix jumps from 049 to 084 and later to 219, but the offset rule still holds across
     * the jumps. For example, 084 gives 2131230976 + 84 = 2131231060.
     */
    public static final int DRAWABLE_084 = 2131231060;
    public static final int DRAWABLE_219 = 2131231195;
    public static final int DRAWABLE_221 = 2131231197;
    public static final int DRAWABLE_223 = 2131231199;
    public static final int DRAWABLE_224 = 2131231200;
    public static final int DRAWABLE_225 = 2131231201;
    public static final int DRAWABLE_234 = 2131231210;
    public static final int DRAWABLE_235 = 2131231211;
    public static final int DRAWABLE_236 = 2131231212;
    public static final int DRAWABLE_237 = 2131231213;
    public static final int DRAWABLE_242 = 2131231218;
    public static final int DRAWABLE_243 = 2131231219;
    public static final int DRAWABLE_244 = 2131231220;
    public static final int DRAWABLE_245 = 2131231221;
    public static final int DRAWABLE_248 = 2131231224;
    public static final int DRAWABLE_249 = 2131231225;
    public static final int DRAWABLE_250 = 2131231226;
    public static final int DRAWABLE_251 = 2131231227;
    public static final int DRAWABLE_253 = 2131231229;
    public static final int DRAWABLE_254 = 2131231230;
    public static final int DRAWABLE_255 = 2131231231;
    public static final int DRAWABLE_256 = 2131231232;
    public static final int DRAWABLE_264 = 2131231240;
    public static final int DRAWABLE_265 = 2131231241;
    public static final int DRAWABLE_266 = 2131231242;
    public static final int DRAWABLE_267 = 2131231243;
    public static final int DRAWABLE_268 = 2131231244;
    public static final int DRAWABLE_269 = 2131231245;
    public static final int DRAWABLE_270 = 2131231246;
    public static final int DRAWABLE_271 = 2131231247;
    public static final int DRAWABLE_272 = 2131231248;
    public static final int DRAWABLE_273 = 2131231249;
    public static final int DRAWABLE_274 = 2131231250;
    public static final int DRAWABLE_275 = 2131231251;
    public static final int DRAWABLE_276 = 2131231252;
    public static final int DRAWABLE_277 = 2131231253;
    public static final int DRAWABLE_278 = 2131231254;
    public static final int DRAWABLE_279 = 2131231255;
    public static final int DRAWABLE_280 = 2131231256;
    public static final int DRAWABLE_281 = 2131231257;
    public static final int DRAWABLE_282 = 2131231258;
    public static final int DRAWABLE_283 = 2131231259;
    public static final int DRAWABLE_285 = 2131231261;
    public static final int DRAWABLE_286 = 2131231262;
    public static final int DRAWABLE_287 = 2131231263;
    public static final int DRAWABLE_288 = 2131231264;
    public static final int DRAWABLE_290 = 2131231266;
    public static final int DRAWABLE_291 = 2131231267;
    public static final int DRAWABLE_292 = 2131231268;
    public static final int DRAWABLE_293 = 2131231269;
    public static final int DRAWABLE_294 = 2131231270;
    public static final int DRAWABLE_295 = 2131231271;
    public static final int DRAWABLE_296 = 2131231272;
    public static final int DRAWABLE_297 = 2131231273;
    public static final int DRAWABLE_298 = 2131231274;
    public static final int DRAWABLE_299 = 2131231275;
    public static final int DRAWABLE_300 = 2131231276;
    public static final int DRAWABLE_301 = 2131231277;
    public static final int DRAWABLE_302 = 2131231278;
    public static final int DRAWABLE_303 = 2131231279;
    public static final int DRAWABLE_306 = 2131231282;
    public static final int DRAWABLE_307 = 2131231283;
    public static final int DRAWABLE_308 = 2131231284;
    public static final int DRAWABLE_309 = 2131231285;
    public static final int DRAWABLE_310 = 2131231286;
    public static final int DRAWABLE_311 = 2131231287;
    public static final int DRAWABLE_312 = 2131231288;
    public static final int DRAWABLE_313 = 2131231289;
    public static final int DRAWABLE_314 = 2131231290;
    public static final int DRAWABLE_315 = 2131231291;
    public static final int DRAWABLE_317 = 2131231293;
    public static final int DRAWABLE_318 = 2131231294;
    public static final int DRAWABLE_319 = 2131231295;
    public static final int DRAWABLE_320 = 2131231296;
    public static final int DRAWABLE_326 = 2131231302;
    public static final int DRAWABLE_327 = 2131231303;
    public static final int DRAWABLE_328 = 2131231304;
    public static final int DRAWABLE_329 = 2131231305;
    public static final int DRAWABLE_330 = 2131231306;
    public static final int DRAWABLE_331 = 2131231307;
    public static final int DRAWABLE_332 = 2131231308;
    public static final int DRAWABLE_333 = 2131231309;
    public static final int DRAWABLE_334 = 2131231310;
    public static final int DRAWABLE_335 = 2131231311;
    public static final int DRAWABLE_336 = 2131231312;
    public static final int DRAWABLE_337 = 2131231313;
    public static final int DRAWABLE_338 = 2131231314;
    public static final int DRAWABLE_339 = 2131231315;
    public static final int DRAWABLE_340 = 2131231316;
    public static final int DRAWABLE_341 = 2131231317;
    public static final int DRAWABLE_342 = 2131231318;
    public static final int DRAWABLE_343 = 2131231319;
    public static final int DRAWABLE_344 = 2131231320;
    public static final int DRAWABLE_347 = 2131231323;
    public static final int DRAWABLE_348 = 2131231324;
    public static final int DRAWABLE_353 = 2131231329;
    public static final int DRAWABLE_354 = 2131231330;
    public static final int DRAWABLE_359 = 2131231335;
    public static final int DRAWABLE_360 = 2131231336;
    public static final int DRAWABLE_365 = 2131231341;
    public static final int DRAWABLE_366 = 2131231342;
    public static final int DRAWABLE_371 = 2131231347;
    public static final int DRAWABLE_372 = 2131231348;
    public static final int DRAWABLE_373 = 2131231349;
    public static final int DRAWABLE_374 = 2131231350;
    public static final int DRAWABLE_375 = 2131231351;
    public static final int DRAWABLE_376 = 2131231352;
    public static final int DRAWABLE_377 = 2131231353;
    public static final int DRAWABLE_378 = 2131231354;
    public static final int DRAWABLE_381 = 2131231357;
    public static final int DRAWABLE_382 = 2131231358;
    public static final int DRAWABLE_384 = 2131231360;
    public static final int DRAWABLE_385 = 2131231361;
    public static final int DRAWABLE_388 = 2131231364;
    public static final int DRAWABLE_389 = 2131231365;
    public static final int DRAWABLE_390 = 2131231366;
    public static final int DRAWABLE_391 = 2131231367;
    public static final int DRAWABLE_394 = 2131231370;
    public static final int DRAWABLE_395 = 2131231371;
    public static final int DRAWABLE_396 = 2131231372;
    public static final int DRAWABLE_397 = 2131231373;
    public static final int DRAWABLE_402 = 2131231378;
    public static final int DRAWABLE_403 = 2131231379;
    public static final int DRAWABLE_404 = 2131231380;
    public static final int DRAWABLE_413 = 2131231389;
    /**
     * After 413 the suffix jumps to 479. The rule still holds: 2131230976 + 479 = 2131231455.
     */
    public static final int DRAWABLE_479 = 2131231455;
    public static final int DRAWABLE_480 = 2131231456;
    public static final int DRAWABLE_503 = 2131231479;
    public static final int DRAWABLE_504 = 2131231480;
    public static final int DRAWABLE_509 = 2131231485;
    public static final int DRAWABLE_516 = 2131231492;
    public static final int DRAWABLE_517 = 2131231493;
}
