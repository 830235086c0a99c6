/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.form.control;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.xmlbeans.XmlCursor;
import org.apache.xmlbeans.XmlObject;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.apache.poi.xwpf.usermodel.XWPFTableCell;
import org.apache.poi.xwpf.usermodel.XWPFTableRow;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTBookmark;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTR;

import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.control.model.WebOfficeMark;

import kd.bos.form.control.events.webOffice.WebOfficeDataListener;
import kd.bos.form.control.events.webOffice.event.WebOfficeBookmarkEvent;

/** The web office editor: it keeps the document opened in it (by its download url, a file of the file service) and
 * answers what its listeners ask of the document (its bookmarks) as the client's editor does; the text put in its
 * bookmarks changes the document, and saving it uploads it (its upload listeners hear afterUpload). */
public class WebOffice extends Control {

    private final List<WebOfficeDataListener> dataListeners = new ArrayList<>();

    private final List<UploadListener> uploadListeners = new ArrayList<>();

    private String docUrl;

    /** The document as it is now in the editor (read from its url when first needed). */
    private byte[] edited;

    /** Puts each mark's text in its bookmark of the document (in place of the bookmark's runs). */
    public void modifyMarks(List marks) {
        byte[] bytes = document();
        if (bytes == null || marks == null) {
            return;
        }
        try (XWPFDocument document = new XWPFDocument(new ByteArrayInputStream(bytes));
             java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream()) {
            for (Object item : marks) {
                WebOfficeMark mark = (WebOfficeMark) item;
                for (XWPFParagraph paragraph : paragraphs(document)) {
                    for (CTBookmark bookmark : paragraph.getCTP().getBookmarkStartList()) {
                        if (bookmark.getName().equals(mark.getMark())) {
                            putText(paragraph, bookmark, mark.getValue());
                        }
                    }
                }
            }
            document.write(out);
            edited = out.toByteArray();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        showDocument();
    }

    /** The editor shows the document: its view records the text of its paragraphs (those of its tables' cells too). */
    private void showDocument() {
        byte[] bytes = document();
        if (bytes == null || !(view instanceof kd.bos.mvc.form.FormView)) {
            return;
        }
        try (XWPFDocument document = new XWPFDocument(new ByteArrayInputStream(bytes))) {
            List<String> texts = new ArrayList<>();
            for (XWPFParagraph paragraph : paragraphs(document)) {
                texts.add(paragraph.getText());
            }
            ((kd.bos.mvc.form.FormView) view).show("document " + key, String.join(" | ", texts));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The text of the bookmark's runs (those after its start up to its end) is the value: the first run holds it. */
    private static void putText(XWPFParagraph paragraph, CTBookmark bookmark, String value) {
        boolean put = false;
        try (XmlCursor cursor = bookmark.newCursor()) {
            while (cursor.toNextSibling()) {
                if ("bookmarkEnd".equals(cursor.getName().getLocalPart())) {
                    break;
                }
                XmlObject object = cursor.getObject();
                if (object instanceof CTR) {
                    CTR run = (CTR) object;
                    while (run.sizeOfTArray() > 0) {
                        run.removeT(0);
                    }
                    if (!put) {
                        run.addNewT().setStringValue(value);
                        put = true;
                    }
                }
            }
        }
        if (!put) {
            paragraph.createRun().setText(value);
        }
    }

    public void addTable(String tableKey, String[][] tableData) {
    }

    /** The bookmarks of the document open in the editor, in the document's order: the data listeners hear them
     * (onGetAllBookmarks, under the id asked with). */
    public void getAllBookmarks(String key) {
        WebOfficeBookmarkEvent event = new WebOfficeBookmarkEvent(this, key, bookmarks());
        for (WebOfficeDataListener listener : new ArrayList<>(dataListeners)) {
            listener.onGetAllBookmarks(event);
        }
    }

    /** The names of the bookmarks of the open Word document (in its paragraphs and its tables' cells); none when none is open. */
    private List<String> bookmarks() {
        List<String> names = new ArrayList<>();
        byte[] bytes = document();
        if (bytes == null) {
            return names;
        }
        try (XWPFDocument document = new XWPFDocument(new ByteArrayInputStream(bytes))) {
            for (XWPFParagraph paragraph : paragraphs(document)) {
                for (CTBookmark bookmark : paragraph.getCTP().getBookmarkStartList()) {
                    names.add(bookmark.getName());
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return names;
    }

    /** The paragraphs of the document: its own and those of its tables' cells. */
    private static List<XWPFParagraph> paragraphs(XWPFDocument document) {
        List<XWPFParagraph> paragraphs = new ArrayList<>(document.getParagraphs());
        for (XWPFTable table : document.getTables()) {
            for (XWPFTableRow row : table.getRows()) {
                for (XWPFTableCell cell : row.getTableCells()) {
                    paragraphs.addAll(cell.getParagraphs());
                }
            }
        }
        return paragraphs;
    }

    /** The document in the editor: as edited, else the file of the file service its download url names (path=...), or
     * the temporary file it names (a document uploaded into the editor). */
    private byte[] document() {
        if (edited != null) {
            return edited;
        }
        if (docUrl != null && docUrl.contains("tempfile/")) {
            try (InputStream in = kd.bos.cache.CacheFactory.getCommonCacheFactory().getTempFileCache()
                    .getInputStream(docUrl.substring(docUrl.indexOf("tempfile/")))) {
                return in == null ? null : in.readAllBytes();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        if (docUrl == null || !docUrl.contains("path=")) {
            return null;
        }
        String path = URLDecoder.decode(docUrl.substring(docUrl.indexOf("path=") + 5), StandardCharsets.UTF_8);
        try (InputStream in = kd.bos.fileservice.FileServiceFactory.getAttachmentFileService().getInputStream(path)) {
            return in == null ? null : in.readAllBytes();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void addUploadListener(Object analyseTmpWebOfficeBase) {
        if (analyseTmpWebOfficeBase instanceof UploadListener) {
            uploadListeners.add((UploadListener) analyseTmpWebOfficeBase);
        }
    }

    public void addDataListener(Object analyseTmpWebOfficeBase) {
        if (analyseTmpWebOfficeBase instanceof WebOfficeDataListener) {
            dataListeners.add((WebOfficeDataListener) analyseTmpWebOfficeBase);
        }
    }

    public void setTrackingMode(String userName, Object trackingType) {
    }

    /** Saves the document as it is in the editor under the file name: it is uploaded to the temporary file store, and the
     * upload listeners hear afterUpload with the file (its id, url, name and size). */
    public void save(String fileName, String fileId) {
        byte[] bytes = document();
        if (bytes == null) {
            return;
        }
        java.util.Map<String, Object> file = new java.util.LinkedHashMap<>();
        file.put("id", fileId);
        file.put("url", kd.bos.cache.CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(fileName, bytes, 3600));
        file.put("name", fileName);
        file.put("size", bytes.length);
        UploadEvent event = new UploadEvent(this, new Object[] {file}, getKey());
        for (UploadListener listener : new ArrayList<>(uploadListeners)) {
            listener.afterUpload(event);
        }
    }

    public void openNew(Object word) {
    }

    public void open(String docUrl) {
        this.docUrl = docUrl;
        this.edited = null;
        showDocument();
    }

    public void setTitlebar(boolean titlebar) {
    }

    public void setCaption(String caption) {
    }

    public void setMenubar(boolean menubar) {
    }

    public void locateMark(String bookMarkKey) {
    }
}
