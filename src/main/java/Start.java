/*
 * Builds a Galen test script from a site's sitemap. main first refreshes dump.test from its
 * template. It then reads the base URL from spiderbench.sh and downloads base/sitemap.xml.
 * extractUrls appends every page URL to sitemap.txt and follows nested sitemaps. The list is
 * deduplicated and limited to the base URL, then filtered by blacklist.txt. Finally five Galen
 * commands per URL are appended to dump.test. copyTemplate must run first because it replaces
 * dump.test, which the last step only appends to.
 */
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.CopyOption;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;

public class Start {
    /**
     * Every other path is formed by plain concatenation, so this value must end with a path
     * separator.
     */
    private static final String HOME_PATH = System.getProperty("galen.home", "/Users/jdoe/galen/");
    private static final String SITEMAP_PATH = HOME_PATH + "sitemap.txt";
    private static final String BLACKLIST_PATH = HOME_PATH + "blacklist.txt";
    private static final String TMP_PATH = HOME_PATH + "sitemap.tmp";
    private static final String SPIDERBENCH_PATH = HOME_PATH + "spiderbench.sh";

    private static String getBasisUrl() {
        try {
            FileReader fr = new FileReader(SPIDERBENCH_PATH);
            BufferedReader br = new BufferedReader(fr);
            String url;
            // skip lines until the URL= assignment
            while (!((url = br.readLine()).startsWith("URL="))) {

            }
            url = url.replaceAll("URL=", "");
            url = url.replaceAll("'", "");
            br.close();
            fr.close();
            System.out.println("URL SUCCESSFULLY found in spiderbench.sh: " + url);
            return url;
        } catch (IOException ioe) {
            System.out.println("URL NOT found in spiderbench.sh! " + ioe.getMessage());
        }
        return null;
    }

    /**
     * Fetches the URL into a fresh temporary file under the home directory and returns its path.
     * Returns null when the URL cannot be parsed or fetched. The caller becomes responsible for
     * the file, which extractUrls deletes after reading.
     */
    private static Path downloadSitemap(String str) {

        URL website;
        try {
            website = new URL(str);
        } catch (MalformedURLException e) {
            System.out.println("Malformed URL: " + str);
            return null;
        }
        Path target = Paths.get(HOME_PATH + "sitemap_" + System.currentTimeMillis() + ".tmp");
        try (InputStream in = website.openStream()) {
            Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
            return target;
        } catch (IOException e) {
            System.out.println("Malformed URL: " + str);
            return null;
        }

    }

    private static void extractUrls(Path p) {
        File fromFile = p.toFile();
        File toFile = new File(SITEMAP_PATH);
        try {
            // Opened in append mode, so entries from every nested sitemap and from earlier runs
            // accumulate until removeSitemapDuplicates rewrites the file.
            FileWriter fw = new FileWriter(toFile, true);
            FileReader fr = new FileReader(fromFile);
            BufferedReader br = new BufferedReader(fr);
            String url;
            while ((url = br.readLine()) != null) {
                if (url.contains("http") && !url.contains("xmlns")) {
                    url = url.replaceAll("<loc>", "");
                    url = url.replaceAll("</loc>", "");
                    url = url.replace("&amp;", "&");
                    url = url.trim();

                    // Any URL containing ".xml" is treated as a nested sitemap. It is downloaded
                    // and imported recursively instead of written, so a page URL with ".xml" in it
                    // never reaches sitemap.txt.
                    if (url.contains(".xml")) {
                        Path pp = downloadSitemap(url);
                        if (pp != null) {
                            extractUrls(pp);
                        }
                    } else {
                        fw.write(url + "\n");
                    }
                }
            }
            br.close();
            fw.close();
            fr.close();
            // The downloaded temporary file is deleted only when the whole import succeeds.
            fromFile.delete();
            System.out.println("Sitemap SUCCESSFULLY imported: " + p.toString());
        } catch (IOException ioe) {
            System.out.println("Sitemap NOT imported! " + ioe.getMessage());
        }
    }

    public static void main(String[] args) {
        // Copy template and fill it with necessary data
        copyTemplate();

        // The delay is in seconds and defaults to 1. A non-numeric argument throws
        // NumberFormatException before any work on the sitemap.
        int galenDelay = 1;
        if (args.length > 0 && args[0] != null && !args[0].isEmpty()) {
            galenDelay = Integer.parseInt(args[0]);
        }
        System.out.println("Galen delay is " + galenDelay + "s\n");

        String basisUrl = getBasisUrl();
        // If getBasisUrl returned null, this becomes "null/sitemap.xml". That has no protocol, so
        // URL parsing fails and nothing is downloaded.
        Path sitemap = downloadSitemap(basisUrl + "/sitemap.xml");
        if (sitemap != null) {
            extractUrls(sitemap);
        }
        // Deduplication must run before filtering. It rewrites sitemap.txt without the lines that
        // do not start with the base URL, and only then are blacklist rules applied.
        removeSitemapDuplicates(SITEMAP_PATH, basisUrl);
        cleanUpSitemap(basisUrl);

        try {
            String toFile = HOME_PATH + "testconfig/dump.test";
            FileWriter fw = new FileWriter(toFile, true);
            FileReader fr = new FileReader(SITEMAP_PATH);
            BufferedReader br = new BufferedReader(fr);
            String url;
            while ((url = br.readLine()) != null) {
                // Quotes in the URL are percent-encoded, so they cannot break the quoted JS object
                // literal of the generated command.
                url = url.replace("\"", "%22").replace("'", "%27");
                // Each URL gets open, a wait of the configured delay, hiding of elements, a fixed
                // 2s wait and a spec check for tablet, mobile and desktop.
                fw.write("    run ./js/open_url.js '{url: \"" + url + "\"}'\n");
                fw.write("    wait " + galenDelay + "s\n");
                fw.write("    run ./js/hide_elements.js\n");
                fw.write("    wait 2s\n");
                fw.write("    check ./testcases/gdtf5.gspec --include \"tablet, mobile, desktop\"\n");
            }
            br.close();
            fw.close();
            fr.close();
            System.out.println("Sitemap SUCCESSFULLY imported!");
        } catch (IOException ioe) {
            System.out.println("Sitemap NOT imported! " + ioe.getMessage());
        }
    }

    private static void cleanUpSitemap(String basisUrl) {
        Path p = Paths.get(SITEMAP_PATH);
        boolean sitemapExists = Files.exists(p);
        if (!sitemapExists) {
            return;
        }
        BlackList filter = new BlackList(basisUrl);
        try {
            FileReader fr = new FileReader(BLACKLIST_PATH);
            BufferedReader br = new BufferedReader(fr);
            // first line is skipped
            String rule = br.readLine();
            while ((rule = br.readLine()) != null) {
                // The -1 limit keeps trailing empty fields, so "a,b,," still yields four entries;
                // the missing fields of a line with fewer than three commas are null.
                String[] rules = rule.split(",", -1);
                String domain = rules[0];
                String startsWith = rules.length > 1 ? rules[1] : null;
                String contains = rules.length > 2 ? rules[2] : null;
                String endsWith = rules.length > 3 ? rules[3] : null;

                if (domain != null && filter.inDomain(domain)) {
                    // The emptiness check runs on the trimmed field, so a field made only of spaces
                    // adds no rule.
                    if (startsWith != null && !startsWith.trim().isEmpty()) {
                        startsWith = startsWith.trim();
                        filter.startsWith.add(startsWith);
                    }
                    if (contains != null && !contains.trim().isEmpty()) {
                        contains = contains.trim();
                        filter.contains.add(contains);
                    }
                    if (endsWith != null && !endsWith.trim().isEmpty()) {
                        endsWith = endsWith.trim();
                        filter.endsWith.add(endsWith);
                    }
                }
            }
            br.close();
            fr.close();
            System.out.println("Black-list SUCCESSFULLY imported!");
        } catch (IOException ioe) {
            System.out.println("Black-list NOT imported! " + ioe.getMessage());
        }

        if (filter.isEmpty()) {
            return;
        }

        try {
            String tmpFile = TMP_PATH;
            String sitemapFile = SITEMAP_PATH;
            FileWriter fw = new FileWriter(tmpFile, true);
            FileReader fr = new FileReader(sitemapFile);
            BufferedReader br = new BufferedReader(fr);
            String url;
            while ((url = br.readLine()) != null) {
                // Lines that pass every rule are copied to sitemap.tmp, which then replaces
                // sitemap.txt.
                if (filter.check(url)) {
                    fw.write(url + "\n");
                }
            }
            br.close();
            fw.close();
            fr.close();

            Files.delete(Paths.get(sitemapFile));
            Files.move(Paths.get(tmpFile), Paths.get(sitemapFile), StandardCopyOption.REPLACE_EXISTING);

            System.out.println("Sitemap SUCCESSFULLY filtered!");
        } catch (IOException ioe) {
            System.out.println("Sitemap NOT filtered! " + ioe.getMessage());
        }
    }

    /**
     * Reads all lines, removes duplicates, then rewrites SITEMAP_PATH rather than fromFile,
     * keeping only lines that start with basisUrl. A missing input file is not fatal: the list
     * stays empty and an empty sitemap.txt is created.
     */
    private static void removeSitemapDuplicates(String fromFile, String basisUrl) {
        ArrayList<String> urls = new ArrayList<>();
        try {
            FileReader fr = new FileReader(fromFile);
            BufferedReader br = new BufferedReader(fr);
            String url;
            while ((url = br.readLine()) != null) {
                urls.add(url);
            }
            br.close();
            fr.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }

        urls = cleanDuplicates(urls);

        try {
            FileWriter fw = new FileWriter(SITEMAP_PATH, false);
            for (String url : urls) {
                if (url.startsWith(basisUrl)) {
                    fw.write(url + "\n");
                }
            }
            fw.close();
            System.out.println("Duplicates SUCCESSFULLY removed!");
        } catch (IOException ioe) {
            System.out.println("Duplicates NOT removed! " + ioe.getMessage());
        }
    }

    /**
     * Keeps the first occurrence of each URL in its original order, so [a, b, a] becomes [a, b].
     * Every step scans the result list, so the cost grows quadratically with the number of URLs.
     */
    private static ArrayList<String> cleanDuplicates(ArrayList<String> urls) {
        ArrayList<String> result = new ArrayList<String>();
        for (String url : urls) {
            if (!result.contains(url)) {
                result.add(url);
            }
        }
        return result;
    }

    /**
     * Copies dump.tmp over dump.test, keeping its file attributes. A failure is only printed, and
     * main still appends commands to whatever dump.test exists or creates.
     */
    private static void copyTemplate() {
        Path FROM = Paths.get(HOME_PATH + "testconfig/dump.tmp");
        Path TO = Paths.get(HOME_PATH + "testconfig/dump.test");

        CopyOption[] options = new CopyOption[]{
                StandardCopyOption.REPLACE_EXISTING,
                StandardCopyOption.COPY_ATTRIBUTES
        };

        try {
            Files.copy(FROM, TO, options);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

}
