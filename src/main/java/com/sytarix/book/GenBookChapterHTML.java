/*
 * Converts an EPUB read from a stream into one HTML file per spine entry, stored AES-encrypted on
 * disk, and later reads those files back with the reader's colors and fonts filled in. The
 * constructor parses the book and builds one BookChapter per spine reference, each with a target
 * .html path. It then starts a background thread that writes the book's images and stylesheets
 * into the book's folder. generateHTMLContentChapter builds a page around a chapter body, counts
 * words to place the chapter in a running word count, rewrites image sources and footnote links,
 * then encrypts and saves it. getHtmlString decrypts such a file and replaces its tokens, and the
 * page helpers map whole-book page numbers to chapter pages through each chapter's start page and
 * page count.
 */
package com.sytarix.book;

import android.content.Context;

import com.sytarix.komo.RenderActivity;
import com.sytarix.util.AESCrypt;
import com.sytarix.util.Common;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import nl.siegmann.epublib.domain.Book;
import nl.siegmann.epublib.domain.Identifier;
import nl.siegmann.epublib.domain.MediaType;
import nl.siegmann.epublib.domain.Metadata;
import nl.siegmann.epublib.domain.Resource;
import nl.siegmann.epublib.domain.Resources;
import nl.siegmann.epublib.domain.Spine;
import nl.siegmann.epublib.domain.SpineReference;
import nl.siegmann.epublib.epub.EpubReader;
import nl.siegmann.epublib.service.MediatypeService;

import org.apache.commons.io.IOUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.nodes.TextNode;
import org.jsoup.select.Elements;
import org.jsoup.select.NodeTraversor;
import org.jsoup.select.NodeVisitor;

public class GenBookChapterHTML {

    /**
     * Pairs a chapter's generation output with the running word count after it; chapterInfo is
     * null when nothing was generated, and totalWords is then the caller's count unchanged.
     */
    public class HtmlGenerateResult {
        public int totalWords;
        public ChapterGenerateInfo chapterInfo;
        public HtmlGenerateResult(ChapterGenerateInfo info, int _totalWords){
            totalWords = _totalWords;
            chapterInfo = info;
        }
    }
    /**
     * Holds one chapter's generated HTML, the CSS gathered from its inline style tags, and its
     * place in the running word count; fullContent sets endPosition to startPosition plus
     * chapterWords.
     */
    public class ChapterGenerateInfo{
        private String htmlContent = "";
        private String cssFull = "";
        private int chapterWords = 0;
        private int endPosition = 0;
        private int startPosition = 0;

        public String getCssFull() {
            return cssFull;
        }

        public  void setCssFull(String css){
            cssFull = css;
        }
        public  String getHtmlContent(){
            return htmlContent;
        }
        public int getStartPosition() { return startPosition; }
        public int getEndPosition(){ return endPosition; }
        public int getChapterWords() { return chapterWords; }
        public void setHtmlContent(String content){
            htmlContent = content;
        }
        public void setStartPosition(int pos){
            this.startPosition = pos;
        }
        public void setEndPosition(int pos){
            this.endPosition = pos;
        }
        public void setChapterWords(int wordscount){
            this.chapterWords = wordscount;
        }
    }
    /**
     * buildElementForText sets only totalWords; node is left null.
     */
    public class NodeResult{
        public Node node;
        public int totalWords;
    }
    /**
     * These tokens are written into generated HTML so one encrypted file can be shown with
     * different reader settings; getHtmlString swaps all four for the reader's values or computed
     * page numbers.
     */
    private static String HTML_BACKGROUNDCOLOR_KEY = "@@@HTML_BACKGROUNDCOLOR_KEY@@@";
    private static String HTML_TEXTCOLOR_KEY = "@@@HTML_TEXTCOLOR_KEY@@@";
    private static String HTML_FONTFAMILY_KEY = "@@@HTML_FONTFAMILY_KEY@@@";
    private static String HTML_TOC_PAGE_KEY = "@@@HTML_HTML_TOC_PAGE_KEY@@@";
    /**
     * One entry per spine reference, in spine order, filled by createAllChapterModel; a position
     * in this list is the chapter index the page conversion methods use.
     */
    private List<BookChapter> chapters = new ArrayList<>();
    private String epubId = "";
    private String bookUUID;
    private Book book;
    private EpubReader epub;
    private Spine spine;
    private RenderActivity reader;
    private List<SpineReference> listSpineRef = new ArrayList<SpineReference>();

    /**
     * Index into chapters; the setter does no bounds check, so getCurrentChapter throws if it is
     * out of range.
     */
    private int currentChapterIndex = 0;

    /**
     * If reading the EPUB throws, the exception is only printed, leaving book null and chapters
     * empty. Chapters are created before the thread starts, and images and CSS are written
     * asynchronously, so those files can still be missing while the first chapter is generated.
     */
    public GenBookChapterHTML(InputStream file, String _epubId){
        try{
            epubId = _epubId;
            epub = new EpubReader();
            book = epub.readEpub(file);
            spine = book.getSpine();
            listSpineRef = spine.getSpineReferences();
            bookUUID = getUUID();
            createAllChapterModel();
            new Thread(new Runnable() {
                public void run() {
                    loadImage();
                    loadCSS();
                }
            }).start();
        }catch (Exception e){
            e.printStackTrace();
        }
    }
    /**
     * Same sequence as the other constructor, plus it keeps the context cast to RenderActivity. If
     * that cast fails, the book is already parsed, but chapters stay empty and the error is
     * logged.
     */
    public GenBookChapterHTML(InputStream file, String _epubId, Context context){
        try{
            RenderActivity.logStep("GOTO GenBookChapterHTML.");
            epubId = _epubId;
            epub = new EpubReader();
            book = epub.readEpub(file);
            spine = book.getSpine();
            listSpineRef = spine.getSpineReferences();
            bookUUID = getUUID();
            reader = (RenderActivity)context;
            createAllChapterModel();
            new Thread(new Runnable() {
                public void run() {
                    loadImage();
                    loadCSS();
                }
            }).start();
        }catch (Exception e){
            e.printStackTrace();
            RenderActivity.logStep(e.getMessage() + e.getStackTrace().toString());
        }
    }

    public List<BookChapter> getChapters() {
        return chapters;
    }

    public int getCurrentChapterIndex() {
        return currentChapterIndex;
    }

    public void setCurrentChapterIndex(int currentChapterIndex) {
        this.currentChapterIndex = currentChapterIndex;
    }

    public String getBookUUID() {
        return bookUUID;
    }

    public Book getBook(){return book;}
    /**
     * Builds the file path from the resource href through parseFilename. For example,
     * "Text/chapter_01.xhtml" loses "/", "_" and ".xhtml" to become "Textchapter01", so the file
     * is the book folder plus "Textchapter01.html".
     */
    private void createAllChapterModel(){
        for (int i = 0; i < listSpineRef.size(); i++) {
            SpineReference spineReference = listSpineRef.get(i);
            Resource res = spineReference.getResource();
            BookChapter chapter = new BookChapter(res);
            chapter.setSpineReferenceIndex(i);
            StringBuilder filename = new StringBuilder();
            filename.append(res.getHref());
            filename = parseFilename(filename);
            String filePath = Common.getEpubIdFolderPath(epubId) + filename + ".html";
            chapter.setFilePath(filePath);
            chapters.add(chapter);
        }
    }
    /**
     * Looks up the spine reference through the current chapter's stored spine index; an index of
     * -1 would make get throw.
     */
    public SpineReference getCurrentSpineReference(){
        BookChapter chapter = getCurrentChapter();
        return listSpineRef.get(chapter.getSpineReferenceIndex());
    }
    /**
     * Regenerates only when the chapter file is missing or shouldOveride is true; otherwise it
     * returns null info with currentWord unchanged. Example: currentWord 1200 and a 350-word
     * chapter give start 1200 and end 1550, and 1550 is returned as the new running count.
     * saveToFile catches its own errors, so only key or encryption failures reach this catch, and
     * they also fall through to the unchanged count.
     */
    public HtmlGenerateResult generateHTMLContentChapter(BookChapter chapter, Boolean shouldOveride, int currentWord, String member_id){
        File file = new File(chapter.getFilePath());
        if (!file.exists() || shouldOveride){
            ChapterGenerateInfo chapterInfo = genEbookChapterHTML(chapter, currentWord);
            // Image sources are rewritten first; processImgTag re-serializes the document through
            // Jsoup, so the footnote regex works on Jsoup's output.
            String htmlContent = this.processImgTag(chapterInfo.getHtmlContent());
            htmlContent = this.processFootNote(htmlContent);
            try{
                // The key always includes epub and member ids here (flag true); getHtmlString must
                // build the same key from bookMeta's flag to decrypt.
                AESCrypt aes = new AESCrypt(this.getHtmlCryptKey(this.epubId, member_id, true));
                String html = aes.encrypt(htmlContent);
                saveToFile(html, chapter.getFilePath());
                // Copies the positions onto the matching chapter in this list, found with equalTo;
                // only the first match is updated.
                for(BookChapter chap : this.chapters){
                    if (chap.equalTo(chapter)){
                        chap.setStartPosition(chapterInfo.getStartPosition());
                        chap.setEndPosition(chapterInfo.getEndPosition());
                        chap.setTotalWords(chapterInfo.getChapterWords());
                        break;
                    }
                }
                return new HtmlGenerateResult(chapterInfo, chapterInfo.getEndPosition());
            }catch (Exception e){
                e.printStackTrace();
            }
        }
        return new HtmlGenerateResult(null, currentWord);
    }
    /**
     * Counts tokens split on single spaces after trimming. Example: "  two  words " trims to "two
     * words" and splits into "two", "", "words", which counts as 3. Whitespace-only text trims to
     * "", and splitting that gives one empty token, so it adds 1. Tabs and newlines inside text do
     * not split words.
     */
    private NodeResult buildElementForText(TextNode textNode, int currentWord){
        String text = textNode.getWholeText();
        String[] words = text.trim().split(" ");
        for (String word: words) {
            currentWord++;
        }
        NodeResult rs = new NodeResult();
        rs.totalWords = currentWord;
        return  rs;
    }
    /**
     * Wraps the chapter body in a head that loads the asset scripts, Main.css, links to the book's
     * saved stylesheets and an inline style block. The inline block comes after the links, so its
     * rules win over book CSS at equal specificity.
     */
    private ChapterGenerateInfo genEbookChapterHTML(BookChapter chapter, int currentWord){

        StringBuilder sb = new StringBuilder();
        sb.append("<head>");
        sb.append("<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">");
        sb.append("<meta http-equiv='content-type' content='text/html; charset=utf-8'>");
        sb.append("\n<script src=\"file:///android_asset/jquery.js\"></script>");
        sb.append("\n<script src=\"file:///android_asset/jquery.min.js\"></script>");
        sb.append("\n<script src=\"file:///android_asset/android.selection.js\"></script>");
        sb.append("\n<script src=\"file:///android_asset/jquery.columnizer.js\"></script>");
        sb.append("\n<script src=\"file:///android_asset/Main.js\"></script>");
        sb.append("\n<script src=\"file:///android_asset/rangy-core.min.js\"></script>");
        sb.append("\n<script src=\"file:///android_asset/rangy-classapplier.min.js\"></script>");
        sb.append("\n<script src=\"file:///android_asset/rangy-highlighter.min.js\"></script>");
        sb.append("\n<script src=\"file:///android_asset/rangy-selectionsaverestore.min.js\"></script>");
        sb.append("\n<script src=\"file:///android_asset/rangy-serializer.min.js\"></script>");
        sb.append("\n<script src=\"file:///android_asset/rangy-textrange.min.js\"></script>");
        sb.append("\n<script src=\"file:///android_asset/popup.js\"></script>");
        sb.append("\n<script src=\"file:///android_asset/json2.js\"></script>");
        sb.append("\n<link rel=\"stylesheet\" type=\"text/css\" href=\"file:///android_asset/Main.css\" />");
        sb.append("\n" + getFullStyleSheets());
        sb.append("\n<style type=\"text/css\">");
        sb.append("@font-face {font-family: 'Athelas'; src:url('file:///android_asset/fonts/Athena.ttf') format('truetype'); font-weight: normal; font-style: normal;}");
        sb.append("@font-face {font-family: 'Charter'; src:url('file:///android_asset/fonts/charter-bt2.ttf') format('truetype'); font-weight: normal; font-style: normal;}");
        sb.append("@font-face {font-family: 'Georgia'; src:url('file:///android_asset/fonts/georgia.ttf') format('truetype'); font-weight: normal; font-style: normal;}");
        sb.append("@font-face {font-family: 'Iowan'; src:url('file:///android_asset/fonts/Bitstream_Iowan_Old_Style_BT.ttf') format('truetype'); font-weight: normal; font-style: normal;}");
        sb.append("@font-face {font-family: 'Times New Roman'; src:url('file:///android_asset/fonts/TIMES.TTF') format('truetype'); font-weight: normal; font-style: normal;}");
        // getHtmlString replaces the exact strings "color:"+token and "font-family: '"+token+"'",
        // so the spacing and quotes here must stay identical.
        sb.append("\n* {color:" + HTML_TEXTCOLOR_KEY + "; font-family: '" + HTML_FONTFAMILY_KEY + "';} ");
        sb.append("img {margin: auto; margin-top:0px; margin-bottom:0px;} ");
        ChapterGenerateInfo contentResult = fullContent(chapter, currentWord);
        String allCss = contentResult.getCssFull();
        // The chapter's own inline CSS has its color, font-size and font-family declarations
        // stripped, so the reader's settings in the rule above are not overridden.
        String css = cleanRedundantCssStyle(allCss == null ? "" : allCss);
        sb.append(css);
        sb.append("</style>");
        sb.append("</head>");
        sb.append("<body>");
        sb.append(contentResult.getHtmlContent());
        sb.append("</body>");
        sb.append("</html>");
        contentResult.setHtmlContent(sb.toString());
        return contentResult;
    }
    /**
     * Produces either a spine chapter's body with its word positions or, when the spine index is
     * -1, a generated table of contents page. Exceptions are printed, and whatever HTML and CSS
     * were built so far are still returned.
     */
    private ChapterGenerateInfo fullContent(BookChapter chapter, int currentWord){
        StringBuilder temp = new StringBuilder();
        ChapterGenerateInfo result = new ChapterGenerateInfo();
        StringBuilder allCssBuilder = new StringBuilder();
        try{
            // Get content
            if (chapter.getSpineReferenceIndex() != -1){
                Resource res = listSpineRef.get(chapter.getSpineReferenceIndex()).getResource();
                // Resource bytes are always decoded as UTF-8, whatever encoding the chapter
                // declares.
                final String s = new String(res.getData(), "UTF-8");
                int startPosition = currentWord;
                result.setStartPosition(startPosition);
                Document doc = Jsoup.parse("" + s);
                // Collects style elements from the whole document, head included, since only the
                // body markup is kept later.
                Elements styles = doc.getElementsByTag("style");
                for(Element element : styles){
                    String html = element.html();
                    allCssBuilder.append("\n" + html);
                }
                final List<TextNode> nodesToChange = new ArrayList<TextNode>();
                // Gathers body text nodes in document order in the tail callback; counting happens
                // afterwards, over this list.
                NodeTraversor contentProcessor = new NodeTraversor(new NodeVisitor() {
                    public void tail(Node node, int depth) {
                        if (node instanceof TextNode) {
                            nodesToChange.add((TextNode) node);
                        }
                    }
                    public void head(Node node, int depth) {}
                });
                contentProcessor.traverse(doc.body());
            /*
            * find position
            * */
                for (TextNode textNode : nodesToChange) {
                    if (textNode == null) continue;
                    NodeResult resNode = buildElementForText(textNode, currentWord);
                    currentWord = resNode.totalWords;
                }
                // Each image whose class contains "full_screen" counts as one word, so it takes up
                // one position in the running count; it is a substring test, so any class text
                // containing it matches.
                Elements ele_Imgs = doc.getElementsByTag("img");
                for (Element el: ele_Imgs) {
                    if (el.attr("class") !=null && el.attr("class").contains("full_screen")){
                        currentWord++;
                    }
                }
                // Example: start 1200, with 340 text tokens and 2 full_screen images, gives end
                // 1542 and 342 chapter words.
                result.setEndPosition(currentWord);
                result.setChapterWords(currentWord - startPosition);
                // Only the body's inner HTML is kept, wrapped in a chapter-container div; the
                // head's content survives only through the collected CSS.
                String chapterContent = doc.getElementsByTag("body").html();
                temp.append("<div class='chapter-container'>");
                temp.append(chapterContent);
                temp.append("</div>");
            }
            else{
                // Builds the table of contents from GenChapter's entries. Each row calls
                // window.api.jsToOpenTocByTocId with the entry id when clicked. Depth 0 and depth
                // 1 rows get a name cell, the latter indented by 30px, while rows at other depths
                // get no name cell.
                GenChapter genChapter = new GenChapter(book, new ArrayList<>());
                ArrayList<BookToc> arrChapters = genChapter.getArrTocs();
                temp.append("<div class='chapter-container'><!-- container TOC-->\n");
                temp.append("<h1 class=\"\" style=\"white-space: pre-wrap;\"><span id=\"ml\" style=\"font-size: 24px; letter-spacing: 0em; text-align: center; text-indent: 0%;\">Mục lục</span></br></h1>\n");
                temp.append("<table width=\"100%\" border=\"0\">\n");
                for(int j = 0; j < arrChapters.size(); j++){
                    BookToc toc = arrChapters.get(j);
                    temp.append("<tr id=\"section-" + toc.getId() + "\" onclick=\"window.api.jsToOpenTocByTocId('" +  toc.getId() + "');\">\n");
                    if (toc.getDepth() == 0){
                        temp.append("<td width=\"90%\">" + toc.getName() + "</td>\n");
                    }
                    if (toc.getDepth() == 1){
                        temp.append("<td width=\"90%\" style=\"padding-left:30px;\">" + toc.getName() + "</td>\n");
                    }

                    // The page cell is inside an HTML comment but still carries the token followed
                    // by the URL-encoded id; getHtmlString encodes ids the same way to find and
                    // replace it with a page number.
                    temp.append(" <!--<td width=\"10%\"  class=\"page-number\">" + HTML_TOC_PAGE_KEY + URLEncoder.encode(toc.getId(), "UTF-8")  + "</td>-->\n");
                    temp.append("</tr>\n");
                }
                temp.append("</table>\n");
                temp.append("</div>\n");
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        result.setHtmlContent(temp.toString());
        result.setCssFull(allCssBuilder.toString());
        return result;
    }

    /**
     * Rewrites the attributes of every "<a ...>" tag that has an href containing "#". An href of
     * "#id" becomes a javascript call to api.openFootNote(getPageById('id')), and any other href
     * containing "#" becomes "#". A name attribute is renamed to id, and all kept values are
     * rewritten in double quotes. Example: href="#n1" name="r1" becomes
     * href="javascript:(function(){ api.openFootNote(getPageById('n1')); })()" id="r1". Attributes
     * without quoted values are not carried into the rebuilt text.
     */
    private String processFootNote(String content){
        Pattern attrStringPattern = Pattern.compile("<a ([^>]+)>");
        Pattern attribute_Pattern = Pattern.compile("([^ \"]+)=[\"']([^\"']*)[\"']");
        Matcher attrStringMatcher = attrStringPattern.matcher(content);
        while(attrStringMatcher.find()){
            String oldText = attrStringMatcher.group(1);
            String replaceText = "";
            Boolean alowReplace = false;
            Matcher attrMatcher = attribute_Pattern.matcher(oldText);
            while(attrMatcher.find()){
                String attr = attrMatcher.group(1);
                String value = attrMatcher.group(2);
                if (attr.toLowerCase().equals("href") && value.contains("#")){
                    if (value.startsWith("#")){
                        String refId = value.substring(1);
                        value = "javascript:(function(){ api.openFootNote(getPageById('" + refId + "')); })()";
                    }else{
                        value = "#";
                    }
                    alowReplace = true;
                }else if (attr.toLowerCase().equals("name")){
                    attr = "id";
                }
                replaceText+= attr + "=\"" + value + "\" " ;
            }
            if (alowReplace){
                // String.replace swaps every occurrence of this exact attribute text in the
                // content, not only the one matched; the matcher keeps scanning the original
                // string.
                content = content.replace(oldText , replaceText );
            }
        }
        return  content;
    }
    /**
     * Returns the first identifier containing "urn:uuid:" with that prefix removed, or an empty
     * string when none has it.
     */
    private String getUUID(){
        String s = "";
        List<Identifier> listIden= book.getMetadata().getIdentifiers();
        for(Identifier identifier : listIden){
            String uuid = identifier.getValue();
            if (uuid.contains("urn:uuid:")){
                s =  uuid.replace("urn:uuid:", "");
                break;
            }
        }
        return s;
    }
    /**
     * Links each CSS resource by the last segment of its href under the local CSS folder, which is
     * the name loadCSS saves it under, with no extra extension.
     */
    private String getFullStyleSheets(){
        String strCss = "";
        MediaType[] cssTypes = new MediaType[] { MediatypeService.CSS };
        Resources resource = book.getResources();
        List<Resource> cssResources = resource.getResourcesByMediaTypes(cssTypes);
        String path = "file://" + Common.getEpubIdFolderPath(epubId) + "CSS";
        for(Resource rr : cssResources){
            String fileName = rr.getHref();
            fileName = "/" + fileName.substring(fileName.lastIndexOf("/") + 1);
            String link = "<link rel=\"stylesheet\" type=\"text/css\" href=\"" + path + fileName + "\" />\n";
            strCss = strCss + link;
        }
        return strCss;
    }
    /**
     * Writes every CSS resource of the book into the CSS folder; runs on the constructor's
     * background thread.
     */
    private void loadCSS(){
        MediaType[] cssTypes = new MediaType[] { MediatypeService.CSS };
        Resources resource = book.getResources();
        List<Resource> cssResources = resource.getResourcesByMediaTypes(cssTypes);
        saveResources(cssResources, "CSS", "");
    }
    /**
     * Writes PNG, GIF and JPG resources into the Images folder with ".tmp" appended; processImgTag
     * and getCoverImageFilePath add the same suffix when they build paths.
     */
    private void loadImage(){
        MediaType[] bitmapTypes = new MediaType[] { MediatypeService.PNG, MediatypeService.GIF, MediatypeService.JPG };
        Resources resource = book.getResources();
        List<Resource> bitmapResouces = resource.getResourcesByMediaTypes(bitmapTypes);
        saveResources(bitmapResouces, "Images", ".tmp");
    }

    // Replace
    private void replaceAll(StringBuilder builder, String from, String to)
    {
        int index = builder.indexOf(from);
        while (index != -1)
        {
            builder.replace(index, index + from.length(), to);
            index += to.length(); // Move to the end of the replacement
            index = builder.indexOf(from, index);
        }
    }
    /**
     * The order matters: ".html" is removed before ".htm", which would otherwise leave a stray
     * "l", and the remaining dots go last. Example: "ch.1.html" becomes "ch.1" and then "ch1".
     * ".xhtml" needs its own step because ".html" does not occur inside it.
     */
    StringBuilder parseFilename(StringBuilder filename){
        replaceAll(filename, "/", "");
        replaceAll(filename, " ", "");
        replaceAll(filename, "#", "");
        replaceAll(filename, "-", "");
        replaceAll(filename, "_", "");
        replaceAll(filename, ".xhtml", "");
        replaceAll(filename, ".html", "");
        replaceAll(filename, ".htm", "");
        replaceAll(filename, ".", "");
        return filename;
    }
    // Save resources
    private void saveResources(List<Resource> resources, String folderName, String moreExt){
        String localfile = Common.getEpubIdFolderPath(epubId) + folderName;
        InputStream is = null;
        try{
            for(Resource rr : resources){
                is = rr.getInputStream();
                String tempfile = rr.getHref();
                tempfile = "/" + tempfile.substring(tempfile.lastIndexOf("/") + 1);
                Common.saveToFile(is, localfile, tempfile + moreExt);
            }
        }catch(Exception e){e.printStackTrace();}
    }
    /**
     * Points every img at the local Images folder, using the last path segment of xlink:href
     * (preferred when present) or src, plus ".tmp". "%20" is turned into a space across the whole
     * HTML before parsing. lastIndexOf returning -1 makes substring start at 0, so a path without
     * "/" is kept whole.
     */
    private String processImgTag(String html){
        String finalPath = "file://" + Common.getRootPath() + epubId + "/Images";
        Document doc = Jsoup.parse(html.replace("%20"," "));
        Elements eles = doc.getElementsByTag("img");
        String str, value;
        for(Element element : eles){
            if (element.hasAttr("xlink:href")){
                str =  element.attr("xlink:href");
            }
            else{
                str =  element.attr("src");
            }
            try {
                str = "/" + str.substring(str.lastIndexOf("/") + 1);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            value = finalPath + str + ".tmp";
            element.attr("src",value);
        }
        // Jsoup serializes the full document, including the html, head and body wrappers it
        // creates while parsing.
        return doc.toString();
    }
    /**
     * Overwrites any existing file, since append is false; failures are only printed.
     */
    private void saveToFile(String htmlContent, String filePath){
        try{
            File file = new File(filePath);
            if (!file.exists()) file.createNewFile();
            FileWriter f = new FileWriter(file, false);
            BufferedWriter writer = new BufferedWriter(f);
            writer.write(htmlContent);
            writer.close();
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    // Book Information
    public String getCoverImageFilePath(){
        // Builds the same Images path plus ".tmp" name that loadImage writes for the cover
        // resource, or returns null when the book has no cover.
        return book.getCoverImage() == null ? null : Common.getEpubIdFolderPath(epubId) + "Images/" + book.getCoverImage().getHref().substring(book.getCoverImage().getHref().lastIndexOf("/") + 1) + ".tmp";
    }
    public BookChapter getCurrentChapter(){
        return chapters.get(currentChapterIndex);
    }
    /**
     * Takes the first author, publisher, rights entry, subject and title; any field whose list is
     * empty stays unset in the returned BookMeta.
     */
    public BookMeta getBookInfo(){
        BookMeta bm = new BookMeta();
        Metadata metadata = book.getMetadata();
        if (metadata.getAuthors().size() > 0)
            bm.setCreator(metadata.getAuthors().get(0).getFirstname() + " " + metadata.getAuthors().get(0).getLastname());
        if (metadata.getPublishers().size() > 0)
            bm.setPublisher(metadata.getPublishers().get(0).toString());
        if (metadata.getRights().size() > 0)
            bm.setRights(metadata.getRights().get(0).toString());
        if (metadata.getSubjects().size() > 0)
            bm.setSubject(metadata.getSubjects().get(0).toString());
        if (metadata.getTitles().size() > 0){
            bm.setTitle(metadata.getTitles().get(0).toString());
        }
        if (book.getCoverImage() != null)
            bm.setCoverImg(book.getCoverImage().getHref());
        return bm;
    }
    /**
     * Adds up each chapter's current page count, so the total is only complete once every chapter
     * has one.
     */
    public int sumPageCountAllChapter(){
        int page = 0;
        for(BookChapter chapter : chapters){
            page += chapter.getPageCount();
        }
        return page;
    }
    /**
     * Expects start page numbers to ascend. Example: with starts 0, 10 and 25, view page 12 stops
     * at index 2 (25 > 12) and returns 1. Page 10 matches exactly and returns 1, and page 30 falls
     * through to the last index, 2. A first chapter starting after viewPage gives -1.
     */
    public int convertFromViewPageToChapterIndex(int viewPage){
        for(int i=0; i< chapters.size(); i++){
            BookChapter chapter = chapters.get(i);
            if (chapter.getStartPageNumber() > viewPage) return i - 1;
            else if (chapter.getStartPageNumber() == viewPage) return i;
        }
        return chapters.size() -1;
    }
    /**
     * Subtracts the page counts of the preceding chapters, not the chapter's start page. Example:
     * with counts 10 and 15, view page 12 maps to chapter 1 and page 12 - 10 = 2. The two agree
     * only when start pages are cumulative page counts.
     */
    public int convertFromViewPageToChapterPage(int viewPage){
        int ci = convertFromViewPageToChapterIndex(viewPage);
        int page = 0;
        for(int i = 0; i < ci; i++){
            BookChapter chapter = chapters.get(i);
            page += chapter.getPageCount();
        }
        return viewPage - page;
    }
    /**
     * Inverse of the mapping above: with a chapter start of 10, chapter page 2 gives view page 12.
     */
    public static int convertFromChapterPageToViewPage(int chapterPage, List<BookChapter> lstChapters, int currentIndex){
        BookChapter chapter = lstChapters.get(currentIndex);
        return chapter.getStartPageNumber() + chapterPage;
    }
    public int convertFromChapterPageToViewPage(int chapterPage){
        return GenBookChapterHTML.convertFromChapterPageToViewPage(chapterPage ,this.chapters, this.currentChapterIndex);
    }
    /**
     * Compares by reference, not equalTo, so only an instance taken from this list is found; any
     * other gives -1.
     */
    public int getChapterIndex(BookChapter chapter){
        for(int i = 0; i < chapters.size(); i++){
            BookChapter ichapter = chapters.get(i);
            if (ichapter == chapter){
                return i;
            }
        }
        return -1;
    }
    /**
     * Resets each chapter's status, then copies start page and page count from cached entries that
     * match by equalTo. Only positive values are copied, and a later matching cached entry
     * overwrites an earlier one.
     */
    public void generateAllChapterFromCache(List<BookChapter> cacheChapters){
        for(BookChapter chapter : chapters){
            chapter.resetStatus();
            for(BookChapter cachedChapter : cacheChapters){
                if (cachedChapter.equalTo(chapter)){
                    if (cachedChapter.getStartPageNumber() > 0) chapter.setStartPageNumber(cachedChapter.getStartPageNumber());
                    if (cachedChapter.getPageCount() > 0) chapter.setPageCount(cachedChapter.getPageCount());
                }
            }
        }

    }
    /**
     * Removes each "color", "font-size" or "font-family" declaration up to, but not including, its
     * semicolon, replacing every occurrence of the matched text with a space. Example: "p{color:
     * red; margin:0}" becomes "p{ ; margin:0}". Because "color:" also matches inside
     * "background-color:", that declaration loses its "color:..." tail too.
     */
    private String cleanRedundantCssStyle(String styleContent){
        String content = new String(styleContent);
        Pattern pattern = Pattern.compile("((?:color|font-size|font-family):(?:\\s*)[^;]+)");
        Matcher matcher = pattern.matcher(styleContent);
        while (matcher.find()) {
            String matchText = matcher.group(1);
            content = content.replace(matchText, " ");
        }
        return content;
    }
    /**
     * Starts from a fixed base string and appends the epub id and member id when useNewSecure is
     * true; encryption and decryption must pass the same flag and ids.
     */
    private static String getHtmlCryptKey(String epub_id, String member_id, boolean useNewSecure){
        String secretKey = "HTML_CRYPT_KEY_PLACEHOLDER";
        if (useNewSecure){
            secretKey += epub_id + member_id;
        }
        return secretKey;
    }
    public static String getHtmlString(BookChapter chapter,
                                       RenderActivity itemReader,
                                       List<BookChapter> lstChapters,
                                       List<BookToc> lstTocs,
                                       boolean loadDefaultText,
                                       String epubId,
                                       String member_id,
                                       BookMeta bookMeta
    ){
        String html;
        String urlString = "file://" + chapter.getFilePath();
        try{
            URL url = new URL(urlString);
            String content = IOUtils.toString(url.openConnection().getInputStream(), "UTF8");
            AESCrypt aes = new AESCrypt(getHtmlCryptKey(epubId, member_id, bookMeta.getUsingNewHTMSecure()));
            html = aes.decrypt(content);
        }catch (Exception e){
            RenderActivity.logStep("ERROR WHEN LOAD HTML FROM FILE" + e.getMessage() + " ==> " + urlString);
            return loadDefaultText ? loadNotFoundPage() : null;
        }
        html = html.replace(HTML_BACKGROUNDCOLOR_KEY, itemReader.getBackgroundColor());
        String text_color = "";
        // An empty text color removes the declaration entirely rather than leaving a token; for
        // example, "#333" gives "color:#333".
        if (!itemReader.getTextColor().equals(""))
            text_color = "color:" + itemReader.getTextColor();
        html = html.replace("color:" + HTML_TEXTCOLOR_KEY, text_color);
        String font_family = "";
        // A non-empty font family is marked !important; an empty one removes the declaration.
        if (!itemReader.getFontFamily().equals(""))
            font_family = "font-family: '" + itemReader.getFontFamily() + "' !important";
        html = html.replace("font-family: '" + HTML_FONTFAMILY_KEY + "'", font_family);
        // On the table of contents page, each entry's token becomes its chapter's start page plus
        // its page in the chapter, for example 40 + 3 = 43. Entries whose chapter index is -1 get
        // 0.
        if (chapter.getSpineReferenceIndex() == -1){
            for(BookToc toc : lstTocs){
                int viewPage = 0;
                if (toc.getChapterIndex()!= -1){
                    BookChapter ct = lstChapters.get(toc.getChapterIndex());
                    viewPage = ct.getStartPageNumber() + toc.getPageInChapter();
                }
                try {
                    html = html.replace(HTML_TOC_PAGE_KEY + URLEncoder.encode(toc.getId(), "UTF-8"), viewPage + "");
                }
                catch (Exception e){
                    e.printStackTrace();
                }
            }
        }
        // Adds a script after the closing html tag defining setDefaultLayout, which retries every
        // 10 ms until a body exists and then hides it and applies the reader's colors; it is only
        // defined here, not called.
        html += "<script language='javascript'> function setDefaultLayout()" +
                "{" +
                "    var bd = document.getElementsByTagName('body')[0];" +
                "    if(bd)" +
                "    {" +
                "        bd.style.visibility = 'hidden';" +
                "        bd.style.backgroundColor = '" + itemReader.getBackgroundColor() + "';" +
                "        bd.style.color = '" + itemReader.getTextColor() + "';" +
                "    }" +
                "    else" +
                "    {" +
                "        setTimeout(setDefaultLayout, 10);" +
                "    }" +
                "}" +
                "</script>";

        return html;
    }
    /**
     * Builds a standalone page with the same asset scripts, Main.css and fonts but no book CSS or
     * tokens; the body shows a centered red notice on white.
     */
    public static String loadNotFoundPage(){
        StringBuilder sb = new StringBuilder();
        sb.append("<head>");
        sb.append("<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">");
        sb.append("<meta http-equiv='content-type' content='text/html; charset=utf-8'>");
        sb.append("\n<script src=\"file:///android_asset/jquery.js\"></script>");
        sb.append("\n<script src=\"file:///android_asset/jquery.min.js\"></script>");
        sb.append("\n<script src=\"file:///android_asset/android.selection.js\"></script>");
        sb.append("\n<script src=\"file:///android_asset/jquery.columnizer.js\"></script>");
        sb.append("\n<script src=\"file:///android_asset/Main.js\"></script>");
        sb.append("\n<script src=\"file:///android_asset/rangy-core.min.js\"></script>");
        sb.append("\n<script src=\"file:///android_asset/rangy-classapplier.min.js\"></script>");
        sb.append("\n<script src=\"file:///android_asset/rangy-highlighter.min.js\"></script>");
        sb.append("\n<script src=\"file:///android_asset/rangy-selectionsaverestore.min.js\"></script>");
        sb.append("\n<script src=\"file:///android_asset/rangy-serializer.min.js\"></script>");
        sb.append("\n<script src=\"file:///android_asset/rangy-textrange.min.js\"></script>");
        sb.append("\n<script src=\"file:///android_asset/popup.js\"></script>");
        sb.append("\n<script src=\"file:///android_asset/json2.js\"></script>");
        sb.append("\n<link rel=\"stylesheet\" type=\"text/css\" href=\"file:///android_asset/Main.css\" />");
        sb.append("\n<style type=\"text/css\">");
        sb.append("@font-face {font-family: 'Athelas'; src:url('file:///android_asset/fonts/Athena.ttf') format('truetype'); font-weight: normal; font-style: normal;}");
        sb.append("@font-face {font-family: 'Charter'; src:url('file:///android_asset/fonts/charter-bt2.ttf') format('truetype'); font-weight: normal; font-style: normal;}");
        sb.append("@font-face {font-family: 'Georgia'; src:url('file:///android_asset/fonts/georgia.ttf') format('truetype'); font-weight: normal; font-style: normal;}");
        sb.append("@font-face {font-family: 'Iowan'; src:url('file:///android_asset/fonts/Bitstream_Iowan_Old_Style_BT.ttf') format('truetype'); font-weight: normal; font-style: normal;}");
        sb.append("@font-face {font-family: 'Times New Roman'; src:url('file:///android_asset/fonts/TIMES.TTF') format('truetype'); font-weight: normal; font-style: normal;}");
        sb.append("body h1:first-of-type {font-weight:bold !important; font-size: 200% !important; } ");
        sb.append("img {margin: auto;margin-top:0px; margin-bottom:0px;}");
        sb.append("p {margin-top: 0.2em !important;}");
        sb.append("</style>");
        sb.append("</head>");
        sb.append("<body>");
        sb.append("<div style=\"color: Red; background: white; text-align: center; padding-top: 150px;\">Nội dung không khả dụng, vui lòng quay lại sau." + "</div>");
        sb.append("</body>");
        sb.append("</html>");
        return sb.toString();
    }
}
