/** Stand-in for the host platform's class of this name: reads the forms' and entities' metadata that the
 * application ships as text, one resource `metadata/<id>.txt` a form or entity. Its lines:
 * <pre>
 * # a comment
 * entity &lt;entityId&gt;                   the entity the form shows (default: the form's own id)
 * table &lt;table&gt;                       the table the entity's rows are stored in
 * mainorg &lt;field&gt;                     the entity's main organisation (a list filters by it)
 * field &lt;name&gt; &lt;type&gt; [&lt;base entity&gt;] [default=&lt;value&gt;] [column=&lt;column&gt;] [length=&lt;n&gt;] [table=&lt;table&gt;]
 * entry &lt;name&gt; [&lt;table&gt;] [rows=&lt;n&gt;]  an entry (a new data starts with n rows); the indented field lines after it are its fields
 *                                       (its `field id long column=&lt;column&gt;`: the column of its lines' ids, `fentryid` unless given)
 *   subentry &lt;name&gt;                   (indented, after its entry's fields) an entry of each row of the entry; the indented field
 *                                       lines after it are its fields
 * control &lt;key&gt; &lt;class&gt; [&lt;property&gt;=&lt;value&gt; ...]   a control of the form, its properties set by their setters
 * row &lt;field&gt;=&lt;value&gt; ...              a row of the entity the application ships (preset data, in the store when it opens)
 * opstatus &lt;operation&gt; &lt;status&gt; ...   the bill statuses the host's operation takes (submit A, audit B, unaudit C unless given)
 * opsetstatus &lt;operation&gt; &lt;status&gt;  the bill status the host's operation sets (submit B, audit C unless given)
 * opplugin &lt;operation&gt; &lt;class&gt;     the operation plug-in the host runs on the entity's operation (done by the operation service)
 * filter &lt;field&gt;                     a common filter column of the form's (or list's) filter, e.g. model.name
 * page &lt;formId&gt;                     a page the form embeds: shown as its child when the form opens, with its parameters
 * query &lt;class&gt;                      a report form's data plug-in (its query lists the report's rows)
 * </pre>
 * Field types: text, largetext, mltext (multi-language text), integer, long, decimal, boolean, date, datetime, combo,
 * mulcombo, basedata &lt;entity&gt;, mulbasedata &lt;entity&gt;, creater &lt;entity&gt; (the user a save fills in when empty),
 * itemclass &lt;type field&gt; [&lt;entity&gt;] (base data of the entity its row's type field names; the entity given while that is empty). A field's column is `f` + its name unless given; a text
 * field's length is the longest text it holds (50 unless given). A
 * mulbasedata field's rows are stored in a table of their own where `table=` names it (fid the owner's id, fbasedataid the data's). */
package kd.bos.metadata.dao;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.metadata.dynamicobject.DynamicLocaleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.CreaterProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LargeTextProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MulComboProp;
import kd.bos.entity.property.TextProp;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.form.FormMetadata;

public class MetadataDao {

    /** The form's or entity's metadata: form metadata by a form id, entity metadata by an entity id. */
    public static Object readRuntimeMeta(Object metaId, Object category) {
        String id = metaId == null ? null : String.valueOf(metaId);
        if (MetaCategory.Form == category) {
            String entity = id;
            for (String[] line : lines(id)) {
                if ("entity".equals(line[0]) && line.length > 1) {
                    entity = line[1];
                }
            }
            return new FormMetadata(entity);
        }
        return new EntityMetadata();
    }

    /** The metadata's id of a form or entity number: the number itself. */
    public static String getIdByNumber(Object name, Object form) {
        return name == null ? null : String.valueOf(name);
    }

    /** The lines of `metadata/<id>.txt`, split at blanks; an indented line starts with "" ; none if there is no such file. */
    public static List<String[]> lines(String id) {
        List<String[]> lines = new ArrayList<>();
        if (id == null || id.isEmpty()) {
            return lines;
        }
        InputStream in = MetadataDao.class.getClassLoader().getResourceAsStream("metadata/" + id + ".txt");
        if (in == null) {
            return lines;
        }
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                String trimmed = line.trim();
                if (trimmed.isEmpty() || trimmed.startsWith("#")) {
                    continue;
                }
                String[] words = trimmed.split("\\s+");
                if (Character.isWhitespace(line.charAt(0))) {
                    String[] indented = new String[words.length + 1];
                    indented[0] = "";
                    System.arraycopy(words, 0, indented, 1, words.length);
                    words = indented;
                }
                lines.add(words);
            }
        } catch (IOException e) {
            throw new IllegalStateException("cannot read the metadata of " + id, e);
        }
        return lines;
    }

    /** The bill status the host's operation sets on the entity's bills (`opsetstatus <operation> <status>`), else the host's own. */
    public static String opSetStatus(String id, String operation, String standard) {
        for (String[] line : lines(id)) {
            standard = "opsetstatus".equals(line[0]) && line.length > 2 && operation.equals(line[1]) ? line[2] : standard;
        }
        return standard;
    }

    /** The entity type that `metadata/<id>.txt` declares, or null if there is no such file. */
    public static MainEntityType readEntityType(String id) {
        List<String[]> lines = lines(id);
        if (lines.isEmpty()) {
            return null;
        }
        MainEntityType type = new MainEntityType(id);
        EntityType entry = null;
        // the entry whose sub-entries follow
        EntityType owner = null;
        for (String[] line : lines) {
            boolean indented = line[0].isEmpty();
            String[] words = indented ? Arrays.copyOfRange(line, 1, line.length) : line;
            if (!indented) {
                entry = null;
                owner = null;
            }
            if ("table".equals(words[0])) {
                type.setAlias(words[1]);
            } else if ("mainorg".equals(words[0])) {
                type.setMainOrg(words[1]);
            } else if ("entry".equals(words[0]) || "subentry".equals(words[0]) && indented && owner != null) {
                EntityType holder = "entry".equals(words[0]) ? type : owner;
                entry = new kd.bos.entity.EntryType(words[1]);
                entry.setAlias(words.length > 2 && !words[2].contains("=") ? words[2] : null);
                entry.setParent(holder);
                EntryProp prop = new EntryProp();
                prop.setName(words[1]);
                prop.setItemType(entry);
                holder.addProperty(prop);
                owner = "entry".equals(words[0]) ? entry : owner;
            } else if ("field".equals(words[0])) {
                (indented && entry != null ? entry : type).addProperty(field(words));
            }
        }
        return type;
    }

    private static DynamicProperty field(String[] words) {
        String name = words[1];
        String kind = words[2];
        String base = words.length > 3 && !words[3].contains("=") ? words[3] : null;
        String defaultText = null;
        String column = "f" + name;
        for (String word : words) {
            if (word.startsWith("default=")) {
                defaultText = word.substring(8);
            } else if (word.startsWith("column=")) {
                column = word.substring(7);
            }
        }
        DynamicProperty p;
        Object value;
        switch (kind) {
            case "mltext":
                p = new DynamicLocaleProperty(name);
                value = null;
                break;
            case "largetext":
                p = new LargeTextProp();
                value = defaultText == null ? "" : defaultText;
                break;
            case "integer":
                p = new IntegerProp();
                value = defaultText == null ? 0 : Integer.valueOf(defaultText);
                break;
            case "long":
                p = new LongProp();
                value = defaultText == null ? 0L : Long.valueOf(defaultText);
                break;
            case "decimal":
                p = new DecimalProp();
                value = defaultText == null ? BigDecimal.ZERO : new BigDecimal(defaultText);
                break;
            case "boolean":
                p = new BooleanProp();
                value = Boolean.valueOf(defaultText);
                break;
            case "date":
                p = new DateProp();
                value = null;
                break;
            case "datetime":
                p = new DateTimeProp();
                value = null;
                break;
            case "combo":
                p = new ComboProp();
                value = defaultText == null ? "" : defaultText;
                break;
            case "mulcombo":
                p = new MulComboProp();
                value = defaultText == null ? "" : defaultText;
                break;
            case "basedata":
                BasedataProp ref = new BasedataProp();
                ref.setBaseEntityId(base);
                p = ref;
                value = null;
                break;
            case "creater":
                CreaterProp creater = new CreaterProp();
                creater.setBaseEntityId(base);
                p = creater;
                value = null;
                break;
            case "itemclass":
                // itemclass <type field> [<base entity when the type field is empty>]: the base entity is the type field's value
                kd.bos.entity.property.ItemClassProp item = new kd.bos.entity.property.ItemClassProp();
                item.setTypePropName(base);
                item.setBaseEntityId(words.length > 4 && !words[4].contains("=") ? words[4] : null);
                p = item;
                value = null;
                break;
            case "mulbasedata":
                MulBasedataProp refs = new MulBasedataProp();
                refs.setBaseEntityId(base);
                // its rows: a selected data each, under fbasedataid
                kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType rows = new kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType(name);
                BasedataProp data = new BasedataProp();
                data.setBaseEntityId(base);
                data.setName("fbasedataid");
                data.setAlias("fbasedataid");
                rows.addProperty(data);
                refs.setItemType(rows);
                for (String word : words) {
                    if (word.startsWith("table=")) {
                        // the table of its own the field's rows are stored in: fid the owner's id, fbasedataid the data's
                        rows.setAlias(word.substring(6));
                    }
                }
                p = refs;
                value = null;
                break;
            case "text":
                TextProp text = new TextProp();
                // the host's default length of a text field, where its metadata declares none
                text.setMaxLenth(50);
                for (String word : words) {
                    if (word.startsWith("length=")) {
                        text.setMaxLenth(Integer.parseInt(word.substring(7)));
                    }
                }
                p = text;
                value = defaultText == null ? "" : defaultText;
                break;
            default:
                throw new IllegalArgumentException("unknown field type " + kind + " of " + name);
        }
        p.setName(name);
        p.setAlias(column);
        p.setDefaultValue(value);
        if (!(p instanceof MulBasedataProp)) {
            p.setPropertyType(value == null ? p.getPropertyType() : value.getClass());
        }
        return p;
    }

    /** The entries a new data of `metadata/<id>.txt` starts with rows in (`rows=<n>` on the entry line), and how many. */
    public static java.util.Map<String, Integer> readNewRows(String id) {
        java.util.Map<String, Integer> rows = new java.util.LinkedHashMap<>();
        for (String[] line : lines(id)) {
            for (int i = 2; "entry".equals(line[0]) && i < line.length; i++) {
                if (line[i].startsWith("rows=")) {
                    rows.put(line[1], Integer.valueOf(line[i].substring(5)));
                }
            }
        }
        return rows;
    }

    /** The rows `metadata/<id>.txt` ships for its entity (`row field=value ...`): a map of field to text each. */
    public static List<java.util.Map<String, String>> readPresetRows(String id) {
        List<java.util.Map<String, String>> rows = new ArrayList<>();
        for (String[] line : lines(id)) {
            if ("row".equals(line[0])) {
                java.util.Map<String, String> row = new java.util.LinkedHashMap<>();
                for (int i = 1; i < line.length; i++) {
                    int eq = line[i].indexOf('=');
                    row.put(line[i].substring(0, eq), line[i].substring(eq + 1));
                }
                rows.add(row);
            }
        }
        return rows;
    }

    /** The controls `metadata/<formId>.txt` declares: key, class and property=value words. */
    public static List<String[]> readControls(String formId) {
        List<String[]> controls = new ArrayList<>();
        for (String[] line : lines(formId)) {
            if ("control".equals(line[0]) && line.length > 2) {
                controls.add(Arrays.copyOfRange(line, 1, line.length));
            }
        }
        return controls;
    }
}
