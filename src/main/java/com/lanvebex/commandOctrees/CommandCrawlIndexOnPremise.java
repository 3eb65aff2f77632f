/*
 * Queries a search-api index for objects matching a query (by default representation objects that
 * list a cgrwms field) and either only counts them per tenant or writes their ids into chunk files
 * for later retry. The static block picks the option set for the OS, and main parses the arguments
 * and builds an instance with one of two constructors. It aborts if the chunks folder holds
 * leftovers, then gets per-tenant counts from a facet query. In count-only mode it prints the
 * totals and returns; otherwise it pages through each tenant's hits, writeHits filters each page
 * using the parsed last-status meta and writes one file, and the loop sleeps between pages. The
 * finally block closes the client and exits through CommandUtils.
 */
package com.lanvebex.commandOctrees;

import com.exalead.searchapi.client.SearchAPIClientFactory;
import com.exalead.searchapi.xmlv10.client.Category;
import com.exalead.searchapi.xmlv10.client.CategoryGroup;
import com.exalead.searchapi.xmlv10.client.Hit;
import com.exalead.searchapi.xmlv10.client.Meta;
import com.exalead.searchapi.xmlv10.client.SearchClient;
import com.exalead.searchapi.xmlv10.client.SearchClientException;
import com.matrixone.search.index.file.converter.OctreeConverter;
import com.matrixone.search.index.helper.OctreeStatusHelper;
import com.matrixone.search.log.Log;

import jakarta.json.Json;
import jakarta.json.stream.JsonParser;

import java.io.IOException;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

/**
 * Each instance holds one run's configuration, the search client and filter counters that every
 * writeHits call adds to.
 */
public class CommandCrawlIndexOnPremise {

    /**
     * Each constant pairs a format code string, a save location and a WMS flag; in this class only
     * OCTREE.format is read, as the default repActions value and to decide whether the RESULT line
     * is printed.
     */
    public enum ConvertActions {
        TWODTHB("6", SaveLocation.FCS, true), NAVREP("4", SaveLocation.FCS, true), OCTREE("5", SaveLocation.CONSOBOX,
                true), DOCPDF("7", SaveLocation.CONSOBOX, false), XCAD("9", SaveLocation.CONSOBOX, false);

        public final String format;
        public final SaveLocation loc;
        public final boolean hasWMSMechanism;

        private ConvertActions(final String format, final SaveLocation loc, boolean hasWMS) {
            this.format = format;
            this.loc = loc;
            this.hasWMSMechanism = hasWMS;
        }

        public static enum SaveLocation {
            FCS, CONSOBOX, BOTH;
        }
    }

    /**
     * Both meta names come from OctreeConverter: the last-error meta holds a JSON status text that
     * ParseUtils reads, and the error-code meta appears only in the default query main builds when
     * filtering is on.
     */
    private final static String STATUS_OCTREE_LASTERROR_META = OctreeConverter.PROCESSING_STATUS_OCTREE_LASTERROR_META;
    private final static String STATUS_OCTREE_ERRORCODE_META = OctreeConverter.PROCESSING_STATUS_ERRORCODE_META;
    /**
     * Each option is built with only a short name, so it is given on the command line as a
     * single-dash word, for example -repActions 5.
     */
    private final static Option OPT_REP_ACTIONS = Option.builder("repActions").hasArg().build();
    private final static Option OPT_CRAWL_QUERY = Option.builder("crawlQuery").hasArg().build();
    private final static Option OPT_CRAWL_TENANT = Option.builder("crawlTenant").hasArg().build();
    /**
     * A flag with no value: it selects count-only mode, which needs no folder and writes no chunk
     * files, and it makes -h print the estimate help.
     */
    private final static Option OPT_ONLY_SHOW = Option.builder("onlyShowMissing").required(false).hasArg(false)
            .build();
    private final static Option OPT_FOLDER = Option.builder("outfolder").hasArg().build();
    private final static Option OPT_CRAWL_CHUNK_SIZE = Option.builder("crawlChunkSize").hasArg().build();
    private final static Option OPT_SLEEP_BTW_REQS_S = Option.builder("sleepBetweenBatchs").hasArg().build();
    /**
     * The three filter flags are read in main; the combined one turns on both the empty-cgr and
     * the no-triangle filters.
     */
    private final static Option OPT_FILTER_REP_WITH_NO_TRIANGLES = Option.builder("ignoreCGRsWithNoTriangles")
            .hasArg(false).required(false).build();
    private final static Option OPT_FILTER_EMPTYCGRs = Option.builder("ignoreEmptyCGRs").hasArg(false)
            .required(false).build();
    private final static Option OPT_FILTER_EMPTYCGRs_OR_NOTRIANGLES = Option.builder("ignoreEmptyCGRsOrNoTriangles")
            .hasArg(false).required(false).build();
    /**
     * These three exist only on Windows and stay null elsewhere; they are assigned in the static
     * block, which is why they are not final.
     */
    private static Option WIN_OPT_SAPI_PORT;
    private static Option WIN_OPT_SAPI_HOST;
    private static Option WIN_OPT_SAPI_PROTO;

    private final static Option WIN_OPT_HELP = Option.builder("h").required(false).hasArg(false).build();
    private final static Option WIN_OPT_HELP1 = Option.builder("help").required(false).hasArg(false).build();

    /**
     * Only built on non-Windows systems, where it is required, so parsing fails when -crawlUrl is
     * absent.
     */
    private static Option OPT_CRAWL_URL;

    /**
     * Filled once in the static block, and main parses the arguments against it.
     */
    public static Options options;

    /**
     * Static initializers run in textual order, so this is set before the static block below reads
     * it.
     */
    private static boolean isWinOS = CommandUtils.isOSWin();
    static {
        // On Windows the crawl URL is assembled later from protocol, host and port, and the help
        // options are only accepted here.
        if (isWinOS) {
            WIN_OPT_SAPI_PORT = Option.builder("cloudviewPort").hasArg().build();
            WIN_OPT_SAPI_HOST = Option.builder("host").hasArg().build();
            WIN_OPT_SAPI_PROTO = Option.builder("protocol").hasArg().build();
            // crawl url : built out of WIN_OPT_SAPI_PROTO,
            // WIN_OPT_SAPI_HOST and
            // WIN_OPT_SAPI_PORT
            OPT_CRAWL_URL = null;
            options = new Options().addOption(OPT_FOLDER).addOption(OPT_CRAWL_QUERY)
                    .addOption(OPT_FILTER_EMPTYCGRs_OR_NOTRIANGLES).addOption(OPT_FILTER_EMPTYCGRs)
                    .addOption(OPT_FILTER_REP_WITH_NO_TRIANGLES).addOption(OPT_CRAWL_CHUNK_SIZE).addOption(OPT_CRAWL_TENANT)
                    .addOption(OPT_REP_ACTIONS).addOption(OPT_SLEEP_BTW_REQS_S).addOption(OPT_ONLY_SHOW)
                    .addOption(WIN_OPT_SAPI_PORT).addOption(WIN_OPT_SAPI_HOST).addOption(WIN_OPT_SAPI_PROTO)
                    .addOption(WIN_OPT_HELP).addOption(WIN_OPT_HELP1);
        } else {
            // On other systems -h and -help are not in the option set, so passing them makes
            // parsing fail.
            OPT_CRAWL_URL = Option.builder("crawlUrl").hasArg().required().build();
            WIN_OPT_SAPI_PORT = null;
            WIN_OPT_SAPI_HOST = null;
            WIN_OPT_SAPI_PROTO = null;
            options = new Options().addOption(OPT_FOLDER).addOption(OPT_CRAWL_QUERY)
                    .addOption(OPT_FILTER_EMPTYCGRs_OR_NOTRIANGLES).addOption(OPT_FILTER_EMPTYCGRs)
                    .addOption(OPT_FILTER_REP_WITH_NO_TRIANGLES).addOption(OPT_CRAWL_CHUNK_SIZE).addOption(OPT_CRAWL_TENANT)
                    .addOption(OPT_REP_ACTIONS).addOption(OPT_SLEEP_BTW_REQS_S).addOption(OPT_ONLY_SHOW)
                    .addOption(OPT_CRAWL_URL);
        }

    }

    /**
     * The empty-string default makes an absent option and an empty value fail the same way;
     * CommandUtils.exit(null) is called instead of throwing.
     */
    private static void checkArgIsSetAndExitHelpIfNot(Option option, CommandLine cl) {

        final String s = cl.getOptionValue(option.getOpt(), "");
        if (s == null || s.isEmpty()) {
            System.out.println("Missing mandatory option : " + option.getOpt());
            System.out.println("-h or -help for help");
            CommandUtils.exit(null);
        }
    }

    /**
     * Only valid on Windows, because these options are null on other systems.
     */
    private static void checkMandatoryWinArgsAndExitHelpIfNot(CommandLine cl) {

        checkArgIsSetAndExitHelpIfNot(WIN_OPT_SAPI_PORT, cl);
        checkArgIsSetAndExitHelpIfNot(WIN_OPT_SAPI_HOST, cl);
        checkArgIsSetAndExitHelpIfNot(WIN_OPT_SAPI_PROTO, cl);

    }

    /**
     * Help for count-only mode, printed when -h or -help comes with -onlyShowMissing.
     */
    private static void printWinScriptHelpEstimate() {

        StringBuilder sb = new StringBuilder(1024);

        sb.append("SCRIPT **ON-PREMISE ONLY**").append("== OPTION (mandatory) : \n")
                // on premise
                .append(
                        "\t-host : The host where the cloudview search-api is found\n")
                .append("\t-cloudviewPort : The port of the search-api of cloudview\n")
                .append("\t-protocol : Specify the protocol, example : http\n\n").append("== EXAMPLE USAGE : \n")
                .append("estimateNumberOfMissingOctrees.bat -cloudviewPort 19010 -host searchhost.example -protocol http\n\n")
                .append("== NOTE : \n").append("Uses by default java from the JRE (and also classPath) from the relative "
                        + "installation path of the script by default at "
                        + "PATH_OF_SCRIPT\\..\\serverjre\\bin\\java  \n")
                .append(
                        "IF the environment variable USE_MXMRUN_FOR_OCTREE_SCRIPT is set to 1, then mxmrun.exe will be "
                                + "used to call the jar instead (again using the relative\n\t installation path of the "
                                + "script to find mxmrun.exe)\n");

        System.out.println(sb.toString());
    }

    /**
     * Help for the file-writing mode, printed when -h or -help is given without -onlyShowMissing.
     */
    private static void printWinScriptHelpIdentify() {

        StringBuilder sb = new StringBuilder(1024);

        sb.append("SCRIPT **ON-PREMISE ONLY**").append("== OPTION (mandatory) : \n")
                // on premise
                .append(
                        "\t-host : The host where the cloudview search-api is found\n")
                .append("\t-cloudviewPort : The port of the search-api of cloudview\n")
                .append(
                        "\t-protocol : Specify the protocol, example : http\n\n")
                .append("== NON-MANDATORY option : \n")
                .append(
                        "\t-crawlChunkSize : number of objects to be crawled each batch, DEFAULT : "
                                + "4000\n")
                .append(
                        "\t-sleepBetweenBatchs : number of seconds to sleep between each batch of "
                                + "objects crawled (each request), DEFAULT : 20 seconds\n")
                .append(
                        "\t-ignoreEmptyCGRsOrNoTriangles : filter some reps that are not worth retrying "
                                + "(empty reps or resp with cgr that have no triangles)\n")
                .append("\t   this is helpful to know which rep truly should be retried (because no matter "
                        + "how many time you retry a rep without triangles, it can't have an octree)\n")
                .append("\t-ignoreEmptyCGRs same thing, but just for reps with empty cgrs\n")
                .append("\t-ignoreCGRsWithNoTriangles same thing, but for reps without triangles\n")
                .append("== EXAMPLE USAGE : \n")
                .append(
                        "identifyRepWithMissingOctrees.bat -outfolder C:\\tmp\\crawldir -cloudviewPort 19010 "
                                + "-host searchhost.example -protocol http\n")
                .append("== NOTE : \n")
                .append("Uses by default java from the JRE (and also classPath) from the relative "
                        + "installation path of the script by default at "
                        + "PATH_OF_SCRIPT\\..\\serverjre\\bin\\java  \n")
                .append(
                        "IF the environment variable USE_MXMRUN_FOR_OCTREE_SCRIPT is set to 1, then mxmrun.exe will be "
                                + "used to call the jar instead (again using the relative\n\t installation path of the "
                                + "script to find mxmrun.exe)\n");

        System.out.println(sb.toString());
    }

    /**
     * Both paths stay null in count-only mode, so the configuration log prints null for the chunk
     * folder there.
     */
    public final Path folder;
    public final Path chunksFolder;
    /**
     * Not final: it keeps 0 in count-only mode, where no pages are fetched.
     */
    public int chunkSize = 0;
    public final String query, repActions, tenant;
    public final int sleepBetweenRequestsInS;
    private final SearchClient client;
    public final Log l;
    public final int pid;
    /**
     * Taken once per instance, so every chunk file of one run shares the same timestamp prefix.
     */
    public final long ts = System.currentTimeMillis();
    private boolean ignoreCGRWithNoTriangle = false;
    private boolean ignoreEmptyCGRs = false;
    // when set, the last octree status meta is also fetched and used to
    // decide which hits are written for retry
    private boolean filteringBasedOnIndexStatus = false;
    /**
     * Extra meta names appended after physicalid in each page request; main adds the last-error
     * meta only when filtering is on.
     */
    private List<String> additionalMetasToAskToIndex = new ArrayList<>();
    /**
     * These are never reset, so the totals printed after each tenant add up every tenant processed
     * so far.
     */
    private int nbOfObjectFiltered = 0, nbOfObjectWithNoTriangleError = 0, nbOfObjectWithEmptyCGRError = 0;

    /**
     * Count-only constructor: no folder, chunk size or sleep, and the log uses the class-only Log
     * constructor.
     */
    public CommandCrawlIndexOnPremise(String crawlURL, String _query, String _tenant, String _repActions)
            throws MalformedURLException {
        this.folder = this.chunksFolder = null;
        this.chunkSize = 0;
        this.sleepBetweenRequestsInS = 0;
        // Builds the search-api client from the URL; an invalid URL surfaces as
        // MalformedURLException from this constructor.
        client = SearchAPIClientFactory.build(crawlURL).searchClient("search-api");
        this.query = _query;
        this.tenant = _tenant;
        this.repActions = _repActions;
        this.l = new Log(CommandCrawlIndexOnPremise.class);
        pid = CommandUtils.getPid();
    }

    /**
     * File-writing constructor: both numeric arguments are decimal strings, and the log goes to
     * crawl.log in the given folder.
     */
    public CommandCrawlIndexOnPremise(String _folder, String crawlURL, String _query, String _chunkSize,
            String _tenant, String _repActions, String sleep) throws MalformedURLException {
        folder = Paths.get(_folder);
        this.chunksFolder = folder.resolve("chunks");
        // File.mkdir creates only the last level, so the outfolder itself must already exist for
        // the chunks folder to be made.
        if (!chunksFolder.toFile().exists()) {
            chunksFolder.toFile().mkdir();
        }

        // A non-numeric chunk size throws NumberFormatException here, before main enters its try
        // block.
        this.chunkSize = Integer.parseInt(_chunkSize);
        client = SearchAPIClientFactory.build(crawlURL).searchClient("search-api");
        this.query = _query;
        this.tenant = _tenant;
        this.repActions = _repActions;
        this.l = new Log("crawl.log", _folder, CommandCrawlIndexOnPremise.class, true, true);
        this.sleepBetweenRequestsInS = Integer.parseInt(sleep);
        pid = CommandUtils.getPid();
    }

    /**
     * Returns one category per tenant, each with its title and hit count, from a facet-only query
     * that fetches no hits.
     */
    private List<Category> getTenants() throws SearchClientException, IOException {
        List<Category> tenants = new ArrayList<>();

        StringBuilder queryFinal = new StringBuilder();
        // The user query is wrapped in parentheses so an OR inside it cannot escape the tenant
        // filter; for query A and tenant T1 the result is "(A) AND ( tenant : T1 )".
        queryFinal.append('(').append(this.query).append(')');
        if (this.tenant != null && !this.tenant.isEmpty()) {
            queryFinal.append(" AND ");
            queryFinal.append("( tenant : " + tenant + " )");
        }

        System.out.println("query is : " + queryFinal.toString());

        // hf 0 asks for no hits, and the facet "ten" groups matches by the tenantvalue field,
        // sorted by descending count; only that category group is read from the answer.
        CategoryGroup res = this.client
                .getResults(this.client.newSearchQuery()
                        .addParameter("s", "_none_")
                        .addParameter("relevance", "false")
                        .addParameter("use_logic_facets", "false")
                        .addParameter("use_logic_hit_metas", "false")
                        .addParameter("hf", "0")
                        .addParameter("limits", "max_fetched_hits_per_slice:0")
                        .addParameter("f.ten.type", "value")
                        .addParameter("f.ten.vroot", "Top")
                        .addParameter("f.ten.field", "tenantvalue")
                        .addParameter("f.ten.sort", "-count")
                        .addParameter("synthesis_hits", "0")
                        .addParameter("f.ten.max_elements", "0")
                        .addParameter("f.ten.max_per_slice", "0")
                        .addParameter("f.ten.max_per_level", "0")
                        .setQuery(queryFinal.toString()))
                .getCategoryGroup("ten");
        // A missing facet means nothing matched, so an empty list is returned and main's tenant
        // loop does nothing.
        if (res != null) {
            tenants.addAll(res.getCategories());
        } else {
            this.l.logger.info("No objects (for any tenants) to retry found for the given query, will not crawl.");
        }
        return tenants;
    }

    /**
     * Returns "" for an empty list, otherwise a leading comma then the names joined by commas; for
     * the list [M] it gives ",M", so the request asks for "physicalid,M".
     */
    private String getAdditionalMetasToDump() {

        StringBuilder addiMetaOutput = new StringBuilder("");

        int size;

        if ((size = this.additionalMetasToAskToIndex.size()) > 0) {
            addiMetaOutput.append(',');
            for (int i = 0; i < size; i++) {
                addiMetaOutput.append(this.additionalMetasToAskToIndex.get(i));
                if (i != size - 1) {
                    addiMetaOutput.append(',');
                }
            }
        }

        return addiMetaOutput.toString();
    }

    /**
     * Fetches one page for a tenant: b is the start offset and hf the page size, so index 4000
     * with chunkSize 2000 asks for hits 4000 to 5999 of that tenant.
     */
    private List<Hit> getChunkOfHitsFromTenant(int index, Category t) throws SearchClientException, IOException {
        return this.client
                .getResults(
                        this.client
                                .newSearchQuery()
                                .addParameter("b",
                                        Long.toString(index))
                                .addParameter("hf",
                                        Long.toString(this.chunkSize))
                                .addParameter("limits",
                                        "max_total_time:0")
                                .addParameter("limits",
                                        "max_fetched_hits_per_slice:0")
                                .addParameter("s", "_none_")
                                .addParameter(
                                        "use_logic_facets",
                                        "false")
                                .addParameter("use_logic_hit_metas", "physicalid" + getAdditionalMetasToDump())
                                .setQuery("(" + this.query + ") AND (tenant : " + t.getTitle() + ")")
                )
                .getHits();
    }

    // fields read from the JSON error answer of a rep convert
    class ProcConvertAnswerErrorFields {
        /**
         * Defaults stand for keys absent from the JSON: filename, format and wms stay null.
         */
        public String filename = null,
                fileformat = null
        ;

        /**
         * Long.MAX_VALUE when "sz" is absent, so a status without a size is never counted as an
         * empty cgr.
         */
        public long fileSize = Long.MAX_VALUE;
        /**
         * "-1" when "e" is absent, which never matches the no-triangle key unless that key is also
         * "-1".
         */
        public String errCode = "-1";

        public String wms = null;

        public ProcConvertAnswerErrorFields() {

        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder(100);
            sb.append("filename : ").append(String.valueOf(filename)).append(", cgrWMS : ").append(String.valueOf(wms))
                    .append("fileformat : ").append(String.valueOf(fileformat)).append(", fileSize : ").append(fileSize)
                    .append(" errorCodeConvert : ").append(errCode);
            return sb.toString();
        }
    }

    /**
     * Static helpers that copy the keys of a JSON status text into a ProcConvertAnswerErrorFields.
     */
    static final class ParseUtils {

        /**
         * Streams the JSON and, for each key at any depth, takes the next event as its value;
         * unknown keys are skipped, a repeated key overwrites the earlier value, and any exception
         * is logged while fields set so far are kept. For {"e":"12","sz":"0"} errCode becomes "12"
         * and fileSize 0.
         */
        static void parseAndUpdateErrorFieldsObject(ProcConvertAnswerErrorFields pra, String jsonError, Log l) {
            try (JsonParser jp = Json.createParser(new StringReader(jsonError))) {
                while (jp.hasNext()) {
                    JsonParser.Event ev = jp.next();
                    if (ev == JsonParser.Event.KEY_NAME) {
                        String key = jp.getString();
                        // Advancing before the switch makes the value event current, which the
                        // helpers below read with getString.
                        JsonParser.Event ev2 = jp.next();
                        if (key == null) {
                            System.err.println("null key!");
                            continue;
                        }

                        switch (key) {
                        // errorcode

                        case "e":
                            pra.errCode = ParseUtils.parseString(jp, ev2);
                            break;
                        case "sz":
                            pra.fileSize = ParseUtils.parseLongFromString(jp, ev2);
                            break;
                        case "fmt":
                            pra.fileformat = ParseUtils.parseString(jp, ev2);
                            break;
                        case "fn":
                            pra.filename = ParseUtils.parseString(jp, ev2);
                            break;
                        case "wms":
                            pra.wms = ParseUtils.parseString(jp, ev2);
                            break;

                        default:
                            break;
                        }
                    }
                }

            } catch (Exception e) {
                l.logger.error("error during parsing : ", e);
            }
        }

        /**
         * Only a JSON string value is parsed: "0" gives 0, while a bare number or text such as
         * "abc" gives -4.
         */
        static long parseLongFromString(JsonParser jp, JsonParser.Event ev2) {
            long ret = -4;
            String valueS = jp.getString();
            if (ev2 == JsonParser.Event.VALUE_STRING) {
                try {
                    ret = Long.parseLong(valueS);
                } catch (Exception e) {
                }
            }
            return ret;
        }

        /**
         * Returns null unless the value is a JSON string, so numbers, booleans and null all give
         * null.
         */
        static String parseString(JsonParser jp, JsonParser.Event ev2) {
            String retS = null;
            String valueS = jp.getString();
            if (ev2 == JsonParser.Event.VALUE_STRING) {
                retS = valueS;
            }
            return retS;
        }

        /**
         * Same rule as the long version: a string holding an int is parsed, anything else gives
         * -4.
         */
        static int parseIntFromString(JsonParser jp, JsonParser.Event ev2) {
            int ret = -4;
            String valueS = jp.getString();
            if (ev2 == JsonParser.Event.VALUE_STRING) {
                try {
                    ret = Integer.parseInt(valueS);
                } catch (Exception e) {
                }
            }
            return ret;
        }
    }

    private static boolean nullOrEmpty(String s) {
        return s == null || s.isEmpty();
    }

    /**
     * Returns null when the hit lacks the meta, which is the case for every hit when the status
     * meta was not requested.
     */
    private static String safeMetaValue(Hit hit, String metaKey) {
        Meta meta = hit.getMeta(metaKey);
        if (meta != null) {
            return meta.getStringValue();
        }
        return null;
    }

    /**
     * Turns one page of hits into lines "tenant,physicalid,repActions", dropping hits whose parsed
     * status matches an enabled filter, and writes them to one chunk file named after the page
     * offset.
     */
    private void writeHits(int index, List<Hit> hits, String currentTenant) throws IOException {

        ProcConvertAnswerErrorFields proc = null;
        List<String> toWrite = new ArrayList<>(30);
        for (Hit h : hits) {

            final String physicalid = h.getMeta("physicalid").getStringValue();

            String lastStatusOfOctreeGen = safeMetaValue(h, STATUS_OCTREE_LASTERROR_META);
            // Only a real error status is parsed; an empty value, "OK" and "NoStatus" skip the
            // filters.
            if (!nullOrEmpty(lastStatusOfOctreeGen) && !lastStatusOfOctreeGen.equals("OK")
                    && !lastStatusOfOctreeGen.equals("NoStatus")) {

                proc = new ProcConvertAnswerErrorFields();

                ParseUtils.parseAndUpdateErrorFieldsObject(proc, lastStatusOfOctreeGen, this.l);

                if (this.ignoreEmptyCGRs) {

                    // Zero, a negative size and the -4 from an unparsed size all count as empty,
                    // so a non-string "sz" is filtered too.
                    if (proc.fileSize <= 0) {
                        this.nbOfObjectFiltered++;
                        this.nbOfObjectWithEmptyCGRError++;
                        continue;
                    }
                }

                // The parsed "e" value is compared with the no-triangle error key from
                // OctreeStatusHelper; a match is counted and dropped.
                if (this.ignoreCGRWithNoTriangle
                        && proc.errCode.equals(OctreeStatusHelper.ConvertErrorOnPremise.E_NO_TRIANGLE.getConvErrKey())) {
                    this.nbOfObjectFiltered++;
                    this.nbOfObjectWithNoTriangleError++;
                    continue;
                }

            }

            // An OK status is kept for retry only when filtering is on; otherwise the hit is
            // dropped.
            if (!nullOrEmpty(lastStatusOfOctreeGen) && lastStatusOfOctreeGen.equals("OK")) {
                // should not happen so warn about that

                if (this.filteringBasedOnIndexStatus) {
                    l.logger.warn("[{}] Status is OK but octree missing, will retry (should not happen) !", physicalid);
                    toWrite.add(currentTenant + "," + physicalid + "," + repActions);
                }
                continue;
            }

            // Reached by hits with no status, "NoStatus", or an error that passed the filters; the
            // log line is written only when filtering is on.
            if (this.filteringBasedOnIndexStatus) {
                // no status or an error status that was not filtered out
                l.logger.info("[{}] No status (convert unavailable/conv Failed/not computed yet) {} for {}, "
                        + "value is : {}", physicalid, STATUS_OCTREE_LASTERROR_META, physicalid,
                        lastStatusOfOctreeGen);

            }

            // For tenant T1, id abc and repActions 5 the line is "T1,abc,5".
            toWrite.add(currentTenant + "," + physicalid + "," + this.repActions);
        }

        // With ts 1000, pid 42, tenant T1 and offset 4000 the name is "1000_42_T1_4000.attempt0",
        // so pages and runs do not collide.
        final String fileName = this.ts + "_" + this.pid + "_" + currentTenant
                + "_" + index + ".attempt0";
        // Files.write creates or truncates the file, and a page whose hits were all filtered still
        // gives an empty file.
        Files.write(this.chunksFolder.resolve(fileName), toWrite);
        // Counts every hit of the page, including the ones filtered out.
        l.logger.info("Wrote {} hits for tenant {}", hits.size(), currentTenant);
    }

    private static String getCrawlURLFromArgsWIN(CommandLine cl) {

        return cl.getOptionValue(WIN_OPT_SAPI_PROTO.getOpt(), "") + "://"
                + cl.getOptionValue(WIN_OPT_SAPI_HOST.getOpt(), "") + ":"
                + cl.getOptionValue(WIN_OPT_SAPI_PORT.getOpt(), "");
    }

    /**
     * Parses the arguments, builds the crawler, then counts per tenant and, unless in count-only
     * mode, pages through every tenant writing chunk files.
     */
    public static void main(String[] args) throws ParseException, IOException {

        DefaultParser parser = new DefaultParser();
        // stopAtNonOption is false, so an unknown option throws ParseException out of main before
        // any crawler exists.
        CommandLine cl = parser.parse(options, args, false);

        boolean onlyShow = cl.hasOption(OPT_ONLY_SHOW.getOpt());

        // Help and the mandatory host, port and protocol checks run only on Windows, before any
        // client is built.
        if (isWinOS) {
            if (cl.hasOption(WIN_OPT_HELP.getOpt()) || cl.hasOption(WIN_OPT_HELP1.getOpt())) {

                if (onlyShow) {
                    printWinScriptHelpEstimate();
                } else {
                    printWinScriptHelpIdentify();
                }

                CommandUtils.exit(null);

            }

            checkMandatoryWinArgsAndExitHelpIfNot(cl);

            System.out.println("logs will be output to " + cl.getOptionValue(OPT_FOLDER.getOpt()) + "\\crawl.log");
        }

        final String crawlURL;
        CommandCrawlIndexOnPremise crawler;
        if (isWinOS) {
            crawlURL = getCrawlURLFromArgsWIN(cl);
        } else {
            crawlURL = cl.getOptionValue(OPT_CRAWL_URL.getOpt(), "http://localhost:19010");
        }
        // The combined flag sets both filters, and either filter turns on status-based filtering.
        final boolean ignoreCgrWithNoTriangles = cl.hasOption(OPT_FILTER_REP_WITH_NO_TRIANGLES.getOpt())
                || cl.hasOption(OPT_FILTER_EMPTYCGRs_OR_NOTRIANGLES.getOpt());
        final boolean ignoreEmptyCgr = cl.hasOption(OPT_FILTER_EMPTYCGRs.getOpt())
                || cl.hasOption(OPT_FILTER_EMPTYCGRs_OR_NOTRIANGLES.getOpt());

        final boolean filterBasedOnIndexStatus = ignoreCgrWithNoTriangles || ignoreEmptyCgr;

        // Count-only mode takes neither the folder nor the filter flags, and the query default has
        // no status clause.
        if (onlyShow) {
            crawler = new CommandCrawlIndexOnPremise(crawlURL,
                    cl.getOptionValue(OPT_CRAWL_QUERY.getOpt(),
                            "(" + "flattenedtaxonomies:types/LPAbstract3DRepReference AND "
                                    + "NOT typecode:3 AND listoffields:cgrwms" + ")"),
                    cl.getOptionValue(OPT_CRAWL_TENANT.getOpt()),

                    cl.getOptionValue(OPT_REP_ACTIONS.getOpt(), ConvertActions.OCTREE.format)

            );
        } else {
            // The folder is mandatory only here, since chunk files are written under it.
            checkArgIsSetAndExitHelpIfNot(OPT_FOLDER, cl);
            crawler = new CommandCrawlIndexOnPremise(cl.getOptionValue(OPT_FOLDER.getOpt()), crawlURL,
                    cl.getOptionValue(OPT_CRAWL_QUERY.getOpt(), "(" + "flattenedtaxonomies:types/LPAbstract3DRepReference AND "
                            + "NOT typecode:3 AND listoffields:cgrwms" + (filterBasedOnIndexStatus
                                    ? " OR (" + "(NOT " + STATUS_OCTREE_ERRORCODE_META + ":-1) AND "
                                            + "typecode:3 AND flattenedtaxonomies:types/LPAbstract3DRepReference)"
                                    : "")
                            + ")"

                    ),
                    cl.getOptionValue(OPT_CRAWL_CHUNK_SIZE.getOpt(), "2000"),
                    cl.getOptionValue(OPT_CRAWL_TENANT.getOpt()),
                    cl.getOptionValue(OPT_REP_ACTIONS.getOpt(), ConvertActions.OCTREE.format),
                    cl.getOptionValue(OPT_SLEEP_BTW_REQS_S.getOpt(), "10")

            );
            // The filter fields are set after construction and only in this branch, so count-only
            // mode leaves them false.
            crawler.ignoreEmptyCGRs = ignoreEmptyCgr;
            crawler.ignoreCGRWithNoTriangle = ignoreCgrWithNoTriangles;

            crawler.filteringBasedOnIndexStatus = filterBasedOnIndexStatus;
            if (filterBasedOnIndexStatus) {
                // Asking for the last-error meta lets writeHits see a status; without it every
                // hit's status is null and every hit is written.
                crawler.additionalMetasToAskToIndex.add(STATUS_OCTREE_LASTERROR_META);
            }
        }

        crawler.l.logger.info("\n== CONFIGURATION ==");
        crawler.l.logger.info("* Cloudview query to search-api is : {}", crawler.query);
        crawler.l.logger.info("* chunk size parameter : {}", crawler.chunkSize);
        crawler.l.logger.info("* chunkFolder (results) is set to {}", crawler.chunksFolder);
        crawler.l.logger.info("* sleepBetweenRequest is set to {} seconds, will sleep this every {} hits crawled",
                crawler.sleepBetweenRequestsInS, crawler.chunkSize);
        if (!onlyShow) {
            crawler.l.logger.info(" * skip empty cgrs : {}, skip cgrs with no triangles : {}",
                    crawler.ignoreEmptyCGRs, crawler.ignoreCGRWithNoTriangle);
        }
        crawler.l.logger.info("\nStarting crawl batch with pid {}...\n######################################################################################\n",
                crawler.pid);

        List<Category> tenants;
        try {

            // standard check the already run crawl case
            CommandUtils.checkAlreadyRunning("crawl", crawler.l.logger);

            // In count-only mode the resource is null, which try-with-resources accepts without
            // closing anything.
            try (Stream<Path> chunks = onlyShow ? null : Files.list(crawler.chunksFolder)) {
                // Any entry in the chunks folder aborts, so files from an earlier run must be
                // moved before a new one; System.exit here ends the JVM without running the
                // finally block below.
                if (!onlyShow && !(chunks.collect(Collectors.toList()).isEmpty())) {
                    System.out.println("Leftover from previous crawl detected, in : " + crawler.chunksFolder + " aborting ...");
                    crawler.l.logger.info("Leftovers (ie \"chunks\" directory is non-empty) "
                            + "from previous crawl detected at {}, aborting.\n", crawler.chunksFolder);
                    System.exit(0);
                }
            }

            crawler.l.logger.info("Tenant retrieval start...");
            tenants = crawler.getTenants();
            crawler.l.logger.info("Tenant retrieval done.");

            int ntenants = 0, ntotal = 0;
            StringBuilder sb = new StringBuilder();
            // Hit counts come from the facet, and ntotal is their sum over all tenants.
            for (Category c : tenants) {
                sb.append(c.getTitle() + " : " + c.getHitCount() + " items\n");
                ntenants++;
                ntotal += c.getHitCount();
            }
            crawler.l.logger.info("\n" + sb.toString());
            crawler.l.logger.info("Found {} tenants and {} items.\n", ntenants, ntotal);

            // Count-only mode stops here, and the finally block still logs, closes the client and
            // exits.
            if (onlyShow) {
                System.out.println("\n" + sb.toString());

                if (crawler.repActions.equalsIgnoreCase(ConvertActions.OCTREE.format)) {
                    System.out.println("==== RESULT: " + ntotal + " Reps potentially have missing octrees.");
                    crawler.l.logger.info("==== RESULT:{} Reps potentially have missing octrees.", ntotal);
                }

                return;
            } else {

                System.out.println(sb.toString());
                if (crawler.repActions.equalsIgnoreCase(ConvertActions.OCTREE.format)) {
                    System.out.println("==== RESULT:" + ntotal + " Reps potentially have missing octrees.");

                }
            }

            for (Category c : tenants) {
                crawler.l.logger.info("Starting crawl for tenant {} ...", c.getTitle());
                System.out.println("Output is saved to : " + crawler.chunksFolder);
                System.out.println(
                        "Starting crawl, will sleep " + crawler.sleepBetweenRequestsInS + " seconds between every batch.");
                int hitsProcessedForTenant = 0;
                // The facet count bounds the pages; an empty page ends the tenant early if the
                // index returns fewer hits than counted.
                while (hitsProcessedForTenant < c.getHitCount()) {

                    List<Hit> hits = crawler.getChunkOfHitsFromTenant(hitsProcessedForTenant, c);

                    if (hits.isEmpty()) {
                        // assume done ...
                        crawler.l.logger.warn("Empty hits, finishing crawl for current tenant !");
                        break;
                    }
                    crawler.writeHits(hitsProcessedForTenant, hits, c.getTitle());
                    // The offset grows by the number of hits returned rather than by chunkSize, so
                    // a short page does not skip hits.
                    hitsProcessedForTenant += hits.size();
                    System.out.println("Current : " + hitsProcessedForTenant + " have been crawled.");
                    crawler.l.logger.info("Currently : {} have been crawled", hitsProcessedForTenant);

                    // No sleep after a tenant's last page; with 5000 hits and chunk size 2000,
                    // pages start at 0, 2000 and 4000 with two sleeps between them.
                    if (hitsProcessedForTenant < c.getHitCount()) {

                        crawler.l.logger.info(
                                "Sleeping {} " + "seconds before next batch ...",
                                crawler.sleepBetweenRequestsInS);
                        // Seconds are turned into milliseconds; an interruption is caught by the
                        // outer catch and ends the crawl.
                        Thread.sleep(crawler.sleepBetweenRequestsInS * 1000);
                    }

                }
                System.out.println(
                        "In total, " + crawler.nbOfObjectFiltered
                                + " were filtered (not saved for retry).");
                crawler.l.logger.info(
                        "In total, {} objects were ignored by filtering based on index meta status, {} filtered "
                                + "because of empty cgrs and {} filtered because of no triangles",
                        crawler.nbOfObjectFiltered, crawler.nbOfObjectWithEmptyCGRError,
                        crawler.nbOfObjectWithNoTriangleError);
                crawler.l.logger.info("tenant {} done.", c.getTitle());
            }
        } catch (Exception e) {
            crawler.l.logger.error("Received exception : ", e);
        } finally {
            crawler.l.logger.info("Crawl batch with PID : {} done.\n"
                    + "######################################################################################",
                    crawler.pid);
            // Closes the client opened by the constructor; CommandUtils.exit then ends the run
            // with the crawler's logger.
            if (crawler.client != null) {
                crawler.client.close();
            }
            CommandUtils.exit(crawler.l.logger);
        }
    }
}
