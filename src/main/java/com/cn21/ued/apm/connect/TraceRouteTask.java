/*
 * Runs a traceroute to a host by sending single ping probes with a rising TTL, then pinging each
 * hop that answers three more times to collect round-trip times. traceRoute resolves the host
 * through DnsResolver and loops from TTL 1. For each step it builds the probe with
 * buildPingCommand and uses regular expressions on the output to tell a router's error reply from
 * the destination's echo reply. Each hop becomes a PingDetails entry in a TraceRouteResult, and
 * runPing supplies that hop's timing text. The ttl field is not reset, so a second call on the
 * same instance continues from where the first stopped.
 */
package com.cn21.ued.apm.connect;

import android.os.Build;
import android.text.TextUtils;

import com.cn21.ued.apm.dns.DnsResolver;
import com.cn21.ued.apm.network.IpParser;
import com.cn21.ued.apm.result.PingDetails;
import com.cn21.ued.apm.result.ResultBase;
import com.cn21.ued.apm.result.TraceRouteResult;
import com.cn21.ued.apm.util.CommonUtils;
import com.cn21.ued.apm.util.LogUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TraceRouteTask extends BaseTask {
    private String host;
    /**
     * TTL of the next probe; starts at 1 in the public constructor and is raised by one after each
     * hop that does not end the trace. traceRoute stops once it reaches 20.
     */
    private int ttl;
    /**
     * First address IpParser finds in a probe's output; it is only filled while still empty, so
     * later probes never overwrite it.
     */
    private String resolvedIp;

    private TraceRouteTask() {
    }

    public TraceRouteTask(String domain) {
        this.host = domain;
        this.ttl = 1;
    }

    /**
     * Builds a one-packet probe limited to the current ttl with a 2-second wait; e.g. ttl 3 and
     * host example.com give "ping -c 1 -t 3 -W 2 example.com". Returns null for an empty host, a
     * case traceRoute rules out before calling this.
     */
    private String buildPingCommand() {
        if (TextUtils.isEmpty(this.host)) {
            return null;
        } else {
            return String.format("ping -c 1 -t %s -W %s %s", this.ttl, 2, this.host);
        }
    }

    /**
     * Sends three echo requests to one hop address and returns stdout joined without line breaks,
     * so the time= pattern can scan it as one string. The address is its own element of the exec
     * array, so it is not split on spaces. After an exception, the text read so far is logged and
     * returned. The finally block closes the reader and destroys the process in every case.
     */
    private String runPing(String host) {
        if (TextUtils.isEmpty(host)) {
            return null;
        } else {
            Process process = null;
            BufferedReader bufferedReader = null;
            String msg = "";
            try {
                process = Runtime.getRuntime().exec(new String[]{"ping", "-c", "3", host});
                bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
                for (String line = bufferedReader.readLine(); line != null; line = bufferedReader.readLine()) {
                    msg += line;
                }

                if (!CommonUtils.isEmptyString("")) {
                    return "";
                }
                bufferedReader.close();
                process.waitFor();
            } catch (IOException e) {
                LogUtil.Logger.error("uxSDK", LogUtil.Logger.getStackTraceString(e));
            } catch (InterruptedException e) {
                LogUtil.Logger.error("uxSDK", LogUtil.Logger.getStackTraceString(e));
            } catch (Throwable e) {
                LogUtil.Logger.error("uxSDK", LogUtil.Logger.getStackTraceString(e));
            } finally {
                try {
                    if (bufferedReader != null) {
                        bufferedReader.close();
                    }

                    if (process != null) {
                        process.destroy();
                    }
                } catch (IOException e) {
                    LogUtil.Logger.error("uxSDK", LogUtil.Logger.getStackTraceString(e));
                }
            }
            LogUtil.Logger.debug("uxSDK", msg);
            return msg;
        }
    }

    @Override
    protected ResultBase execute() {
        return traceRoute();
    }

    /**
     * Returns null when the task is already cancelled, the host is empty, the platform is below
     * API 17, DNS gives no address, or an exception escapes outside the per-hop handling.
     * Otherwise it returns the hops gathered so far whenever the loop stops.
     */
    public TraceRouteResult traceRoute() {
        try {
            if (isCancelled()) {
                return null;
            } else if (TextUtils.isEmpty(this.host)) {
                return null;
            } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
                return null;
            }
            String[] ips = DnsResolver.resolve(this.host);
            TraceRouteResult result = new TraceRouteResult();
            result.host = this.host;
            // The -W 2 seconds wait of each probe, stated in milliseconds.
            result.timeout = 2000;
            // A null or empty DNS answer ends the trace before any ping runs.
            if (ips != null && ips.length > 0) {
                result.ips = Arrays.asList(ips);
            } else {
                return null;
            }

            result.details = new ArrayList<PingDetails>();
            // Capitalised "From <IPv4>" lines are how ping reports an error reply from a router on
            // the path, such as when the TTL runs out. Only dotted IPv4 addresses match.
            Pattern patternPingIp = Pattern.compile("(?<=From )(?:[0-9]{1,3}\\.){3}[0-9]{1,3}");
            Pattern patternPingText = Pattern.compile("(?<=from )(?:.* \\()?(.*?)\\)?(?=: icmp_seq=1 ttl=)");
            // Takes the text from after "time=" up to the nearest "ms"; e.g. "time=12.7 ms" gives
            // "12.7 ms".
            Pattern patternPingTime = Pattern.compile("(?<=time=).*?ms");
            // collects the error output of all ping runs
            StringBuilder errBuild = new StringBuilder();
            Process process = null;
            boolean hasError = false;

            while (true) {
                // The loop stops on cancellation, when the previous hop was marked last, or at ttl
                // 20, so probes run with ttl 1 to 19 at most.
                if (this.isCancelled() || hasError || this.ttl >= 20) {
                    LogUtil.Logger.debug("uxSDK", result.toString());
                    return result;
                }
                String pingText = "";

                String pingCommand = this.buildPingCommand();
                LogUtil.Logger.debug("uxSDK", pingCommand);

                BufferedReader bufferedReader = null;
                BufferedReader bufferedErrReader = null;

                String read;
                try {
                    process = Runtime.getRuntime().exec(pingCommand);
                    bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
                    bufferedErrReader = new BufferedReader(new InputStreamReader(process.getErrorStream()));

                    // Stdout lines are joined with no separator, so every pattern below works on a
                    // single string.
                    for (read = bufferedReader.readLine(); read != null; read = bufferedReader.readLine()) {
                        pingText = pingText + read;
                    }

                    // Stderr is read only after stdout reaches end of stream, and both readers are
                    // closed before waitFor.
                    String errLine = bufferedErrReader.readLine();
                    while (errLine != null) {
                        errBuild.append(errLine);
                        errLine = bufferedErrReader.readLine();
                    }
                    bufferedReader.close();
                    bufferedErrReader.close();

                    process.waitFor();
                    // the trace stops after this hop unless a branch below allows it to go on
                    boolean finished = true;
                    // Error text or an empty stdout marks this hop as the last one, but the output
                    // is still parsed, so the hop is recorded first.
                    if (!TextUtils.isEmpty(errBuild)) {
                        hasError = true;
                    }
                    if (TextUtils.isEmpty(pingText)) {
                        hasError = true;
                    }

                    if (TextUtils.isEmpty(resolvedIp)) {
                        resolvedIp = IpParser.parseIp(pingText);
                    }

                    LogUtil.Logger.debug("uxSDK", pingText);

                    Matcher matcherTraceIp = patternPingIp.matcher(pingText);
                    if (matcherTraceIp.find()) {
                        LogUtil.Logger.debug("uxSDK", "matcherTraceIp");

                        String pingTraceIp = matcherTraceIp.group();
                        if (!TextUtils.isEmpty(pingTraceIp)) {
                            PingDetails pingDetails = new PingDetails();
                            pingDetails.ip = pingTraceIp;
                            result.details.add(pingDetails);
                            // The hop is added before it is pinged, so it stays in the result with
                            // null costs if runPing yields nothing or no time= value.
                            String pingResult = runPing(pingTraceIp);
                            if (!TextUtils.isEmpty(pingResult)) {
                                Matcher matcherPingTime = patternPingTime.matcher(pingResult);
                                if (pingResult.contains("time=")) {
                                    pingDetails.costs = new ArrayList<Integer>(3);
                                    int matchCount = 0;
                                    while (matcherPingTime.find()) {
                                        String timeStr = matcherPingTime.group();
                                        timeStr = timeStr.replace(" ms", "");
                                        if (TextUtils.isEmpty(timeStr)) {
                                            continue;
                                        }
                                        // Fractions are dropped, so "12.7" becomes 12. At most
                                        // three times are kept, one per echo request in runPing.
                                        int pingTime = Double.valueOf(timeStr).intValue();
                                        pingDetails.costs.add(pingTime);
                                        ++matchCount;
                                        if (matchCount == 3) {
                                            break;
                                        }
                                    }
                                }

                                // Only a hop whose follow-up ping returned text moves ttl on and
                                // lets the trace continue. An empty result leaves finished true
                                // and ends the trace at this hop.
                                ++this.ttl;
                                finished = hasError;
                            }
                        } else {
                            finished = hasError;
                        }
                    } else {
                        // An echo reply reads "from <addr>: icmp_seq=1 ttl=...", or "from <name>
                        // (<addr>): ..." for a named host. The address becomes the hop address.
                        Matcher matcherPingIp = patternPingText.matcher(pingText);
                        // An echo reply means the probe reached the destination. finished stays
                        // true, so this hop is the last and ttl is not raised.
                        if (matcherPingIp.find()) {
                            LogUtil.Logger.debug("uxSDK", "matcherPingIp");
                            String ip = matcherPingIp.group(1);
                            if (!TextUtils.isEmpty(ip)) {
                                PingDetails details = new PingDetails();
                                details.ip = ip;
                                result.details.add(details);
                                String pingResult = runPing(ip);
                                if (!TextUtils.isEmpty(pingResult)) {
                                    Matcher timeMatcher = patternPingTime.matcher(pingResult);
                                    if (pingResult.contains("time=")) {
                                        details.costs = new ArrayList<Integer>(3);
                                        int matchCount = 0;
                                        while (timeMatcher.find()) {
                                            String timesStr = timeMatcher.group();
                                            timesStr = timesStr.replace(" ms", "");
                                            if (TextUtils.isEmpty(timesStr)) {
                                                continue;
                                            }
                                            int pingTimes = Double.valueOf(timesStr).intValue();
                                            details.costs.add(pingTimes);
                                            ++matchCount;
                                            if (matchCount == 3) {
                                                break;
                                            }
                                        }
                                    }
                                }
                            }
                        } else {
                            // No reply line matched, as when the probe gets no answer within the
                            // wait. A hop with an empty address and costs of -1, -1, -1 is added,
                            // and the trace moves on to the next ttl.
                            PingDetails details = new PingDetails();
                            details.ip = "";
                            details.costs = Arrays.asList(-1, -1, -1);
                            result.details.add(details);
                            ++this.ttl;
                            finished = hasError;
                        }
                    }
                    // Carries this hop's outcome into the exit check at the top of the loop.
                    hasError = finished;
                } catch (IOException e) {
                    LogUtil.Logger.error("uxSDK", LogUtil.Logger.getStackTraceString(e));
                    hasError = true;
                } catch (InterruptedException e) {
                    LogUtil.Logger.error("uxSDK", LogUtil.Logger.getStackTraceString(e));
                    hasError = true;
                } catch (Exception e) {
                    LogUtil.Logger.error("uxSDK", LogUtil.Logger.getStackTraceString(e));
                    hasError = true;
                } catch (Throwable throwable) {
                    LogUtil.Logger.error("uxSDK", LogUtil.Logger.getStackTraceString(throwable));
                    hasError = true;
                } finally {
                    // The process is destroyed after every hop, whether or not parsing threw. An
                    // exception inside the loop is logged and ends the trace with the hops so far.
                    if (process != null) {
                        process.destroy();
                    }
                }
            }
        } catch (Exception e) {
            // Reached only by failures outside the per-hop try, such as in DNS resolution or
            // pattern setup. These give null, not a partial result.
            LogUtil.Logger.error("uxSDK", LogUtil.Logger.getStackTraceString(e));
            return null;
        } catch (Throwable throwable) {
            LogUtil.Logger.error("uxSDK", LogUtil.Logger.getStackTraceString(throwable));
            return null;
        }
    }
}
