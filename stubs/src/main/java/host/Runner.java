/*
 * The host's part, in short: reads a scenario, one command a line, and plays it against the forms
 * as the platform would, printing every visible effect. Usage: host.Runner scenario.txt
 *
 *   data seed.json                       load records into the store (entity number -> records)
 *   open <form> <plugin>[,<plugin>...] [pkid=N] [status=VIEW|EDIT|ADDNEW] [param=value ...]
 *                                        open a form, on a stored record when pkid is given; a form
 *                                        (or list) opened while another is open is opened from it
 *                                        (parent=<form>: from a new page of that form, e.g. the
 *                                        workflow's approval page); a param typed like task's
 *                                        (name:Long=5) is a Long or Integer
 *   click <key>                          the user clicks a button or label
 *   item <key>                           the user clicks a toolbar item
 *   custom <args>                        a client-side control sends a custom event (args URL-encoded)
 *   f7 <field> [row] [pick=<id>]         the user opens a base-data field's picker (on an entry row;
 *                                        in a list: of a filter-panel field): prints its filters;
 *                                        picks the record, when it is offered
 *   list <form> <plugin>[,<plugin>...] [param=value ...]   open a list form: prints the rows it lists
 *   select [<entry>] [<row> ...]         the user selects rows of the list, or of the form's first
 *                                        entry or the one named (none: clears)
 *   set <field> <value|null> [row]       the user edits a field (of an entry row)
 *   op <operationKey> [name=value ...]   the user runs an operation (view.invokeOperation), with
 *                                        these option variables
 *   cache <key> <value>                  another page of the form wrote the form's page cache
 *   close                                the user closes the form
 *   print [field ...]                    prints model values (an entry: one line a row)
 *   user <id>                            the current user (a bos_user record of the store)
 *   link <field> <row>                   the user clicks the hyperlink of an entry field's cell, or
 *                                        in a list, the link of that column in a list row
 *   tab <tab> <page>                     the user selects a page of a tab container
 *   listbox <key> <item>                 the user clicks an item of a listbox
 *   search <key> [text]                  the user types the text in a search box and presses Enter
 *   return <json|yyyy-MM-dd>             the form opened last closes, returning the data (a whole
 *                                        number as a Long, yyyy-MM-dd as a date)
 *   task <taskClass> [name[:Integer|:Long]=value ...]   runs a background task (ids task-1, task-2
 *                                        ...) with these parameters (String unless typed)
 *   appcache <region> <key>              prints a value of the app cache (a serialized object as JSON)
 *   answer yes|no [callbackId]           the user answers the confirm shown last, or one the
 *                                        form's operation service showed with that callback id
 *   delete <entity> <id>                 someone else deletes a stored record meanwhile
 *   paste <row>:<field>=<value> ...      the user pastes values into cells of an entry (one paste)
 *   ext <extension point> <class>        an extension plugin is installed for an extension point
 *   text <key> [text]                    the user types the text into a code editor
 *   sql <file.sql|statement>             runs a SQL script beside the scenario (seed rows), or a
 *                                        statement on the database: prints a query's rows
 *   shown <plugin>[,<plugin>...]         the form the current one showed last opens (from it), with
 *                                        these plugins
 *   upload <file.xlsx> [<row>:<key>=<value> ...]   the user fills cells of the workbook's first sheet
 *                                        (the row as the sheet numbers it, the column by its key in
 *                                        the second row) and uploads it to the form (field url); the
 *                                        file beside the scenario, else at that path (a download's URL)
 * When the current form closes, the commands go to the form it was opened from.
 * A custom parameter of open is a flag for true / false, a list for a JSON array (whole numbers as
 * Long), else text.
 */
package host;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.ext.form.control.Listbox;
import kd.bos.fileservice.FileServiceHelper;
import kd.bos.form.FormShowParameter;
import kd.bos.form.container.Tab;
import kd.bos.form.control.CodeEdit;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.ListShowParameter;
import kd.hr.hbp.business.bgtask.CommonBizTask;
import kd.bos.dataentity.Tuple;
import kd.hr.hbp.business.service.diff.HRPlugInProxyFactory;

public final class Runner {

    private final File baseDir;
    private FormView view;
    private int taskCount;

    private Runner(File baseDir) {
        this.baseDir = baseDir;
    }

    public static void main(String[] args) throws IOException {
        File scenario = new File(args[0]);
        run(Files.readAllLines(scenario.toPath(), StandardCharsets.UTF_8), scenario.getAbsoluteFile().getParentFile());
    }

    /** Plays the commands on a fresh store; files named in them are read from baseDir. Returns what was printed. */
    public static List<String> run(List<String> commands, File baseDir) throws IOException {
        Store.reset();
        SWCAppCache.reset();
        Out.reset();
        Session.reset();
        HRPlugInProxyFactory.reset();
        SqlDb.reset();
        Runner runner = new Runner(baseDir);
        for (String line : commands) {
            String command = line.trim();
            if (!command.isEmpty() && !command.startsWith("#")) {
                Out.print("> " + command);
                runner.execute(command.split("\\s+"));
                while (runner.view != null && runner.view.isClosed() && runner.view.getParentView() != null) {
                    runner.view = (FormView) runner.view.getParentView();
                }
                if (runner.view != null) {
                    runner.view.deliverClientCallBacks();
                }
            }
        }
        return new ArrayList<>(Out.lines());
    }

    private void execute(String[] words) throws IOException {
        switch (words[0]) {
            case "data":
                Store.load(new File(words[1]).isAbsolute() ? new File(words[1]) : new File(baseDir, words[1]));
                break;
            case "open":
                FormShowParameter parameter = Metadata.form(words[1]).getBooleanValue("bill") ? new BillShowParameter()
                    : new FormShowParameter();
                parameter.setFormId(words[1]);
                String pkId = null;
                for (int i = 3; i < words.length; i++) {
                    String name = words[i].substring(0, words[i].indexOf('='));
                    String value = words[i].substring(name.length() + 1);
                    if ("pkid".equals(name)) {
                        pkId = value;
                    } else if ("status".equals(name)) {
                        parameter.setStatus(OperationStatus.valueOf(value));
                    } else if ("parent".equals(name)) {
                        FormShowParameter parentParameter = new FormShowParameter();
                        parentParameter.setFormId(value);
                        show(new FormView(parentParameter, new ArrayList<>()), null);
                    } else if (!putTyped(parameter.getCustomParams(), name, value)) {
                        parameter.setCustomParam(name, paramValue(value));
                    }
                }
                if (parameter instanceof BillShowParameter && pkId != null) {
                    ((BillShowParameter) parameter).setPkId(Store.key(pkId));
                }
                show(new FormView(parameter, Arrays.asList(words[2].split(","))), pkId);
                break;
            case "list":
                ListShowParameter listParameter = new ListShowParameter();
                listParameter.setFormId(words[1]);
                for (int i = 3; i < words.length; i++) {
                    String value = words[i].substring(words[i].indexOf('=') + 1);
                    // a JSON array of ids ("[1,2]") is a list of Long
                    listParameter.setCustomParam(words[i].substring(0, words[i].indexOf('=')),
                        value.startsWith("[") ? JSON.parseArray(value, Long.class) : value);
                }
                show(new ListView(listParameter, Arrays.asList(words[2].split(","))), null);
                break;
            case "select":
                view.request();
                boolean entryNamed = words.length > 1 && !words[1].matches("\\d+");
                int[] selected = Arrays.stream(words).skip(entryNamed ? 2 : 1).mapToInt(Integer::parseInt).toArray();
                if (view instanceof ListView) {
                    ((ListView) view).selectRows(selected);
                } else {
                    (entryNamed ? (EntryGrid) view.getControl(words[1]) : view.entryGrid()).select(selected);
                }
                break;
            case "click":
                view.request();
                view.getControl(words[1]).click();
                break;
            case "set":
                view.request();
                if (words.length > 3) {
                    view.getModel().setValue(words[1], "null".equals(words[2]) ? null : words[2], Integer.parseInt(words[3]));
                } else {
                    view.getModel().setValue(words[1], "null".equals(words[2]) ? null : words[2]);
                }
                break;
            case "item":
                view.request();
                view.clickItem(words[1]);
                break;
            case "custom":
                view.request();
                view.customEvent(words[1]);
                break;
            case "f7":
                view.request();
                if (view instanceof ListView) {
                    ((ListView) view).openFilterF7(words[1]);
                    break;
                }
                BasedataEdit edit = view.getControl(words[1]);
                String refEntity = ((DynamicProperty) view.getModel().getProperty(words[1])).getRefEntity();
                int f7Row = -1;
                Object pick = null;
                for (int i = 2; i < words.length; i++) {
                    if (words[i].startsWith("pick=")) {
                        pick = Store.key(words[i].substring("pick=".length()));
                    } else {
                        f7Row = Integer.parseInt(words[i]);
                    }
                }
                if (edit.openF7(refEntity, f7Row, pick) && pick != null) {
                    edit.pick(pick, Math.max(f7Row, 0));
                }
                break;
            case "op":
                view.request();
                OperateOption option = OperateOption.create();
                for (int i = 2; i < words.length; i++) {
                    int eq = words[i].indexOf('=');
                    option.setVariableValue(words[i].substring(0, eq), words[i].substring(eq + 1));
                }
                view.invokeOperation(words[1], option);
                break;
            case "cache":
                view.getPageCache().put(words[1], words[2]);
                break;
            case "close":
                view.request();
                view.close();
                break;
            case "print":
                DynamicObject data = view.getModel().getDataEntity();
                List<String> fields = new ArrayList<>(Arrays.asList(words).subList(1, words.length));
                if (fields.isEmpty()) {
                    data.getDynamicObjectType().getProperties().stream().map(DynamicProperty::getName).forEach(fields::add);
                }
                for (String field : fields) {
                    DynamicProperty printed = (DynamicProperty) view.getModel().getProperty(field);
                    if (data.get(field) instanceof DynamicObjectCollection
                        && !(data.get(field) instanceof MulBasedataDynamicObjectCollection)
                        || printed != null && "entry".equals(printed.getKind())) {
                        view.printEntry(field);
                    } else {
                        Out.print(field + "=" + format(data.get(field)));
                    }
                }
                break;
            case "user":
                Session.setUserId(Long.parseLong(words[1]));
                break;
            case "link":
                view.request();
                if (view instanceof ListView) {
                    ((ListView) view).clickLink(words[1], Integer.parseInt(words[2]));
                    break;
                }
                String entryKey = view.getModel().getDataEntityType().getProperties().stream()
                    .filter(p -> p.getItemType() != null && p.getItemType().getProperty(words[1]) != null)
                    .findFirst().get().getName();
                ((EntryGrid) view.getControl(entryKey)).clickHyperLink(words[1], Integer.parseInt(words[2]));
                break;
            case "tab":
                view.request();
                ((Tab) view.getControl(words[1])).selectTab(words[2]);
                break;
            case "listbox":
                view.request();
                ((Listbox) view.getControl(words[1])).clickItem(words[2]);
                break;
            case "search":
                view.request();
                ((Search) view.getControl(words[1])).enter(String.join(" ", Arrays.asList(words).subList(2, words.length)));
                break;
            case "shown":
                show(new FormView(view.shownForm(), Arrays.asList(words[1].split(","))), null);
                break;
            case "return":
                view.request();
                view.closeShownForm(returnData(String.join(" ", Arrays.asList(words).subList(1, words.length))));
                break;
            case "task":
                runTask(words);
                break;
            case "appcache":
                Object cached = SWCAppCache.get(words[1]).get(words[2], Object.class);
                Out.print("appcache " + words[2] + ": " + showCached(cached));
                break;
            case "answer":
                view.request();
                view.answerConfirm("yes".equals(words[1]), words.length > 2 ? words[2] : null);
                break;
            case "delete":
                Store.delete(words[1], words[2]);
                break;
            case "paste":
                view.request();
                Map<String, List<Tuple<Integer, Object>>> pasted = new LinkedHashMap<>();
                for (int i = 1; i < words.length; i++) {
                    int colon = words[i].indexOf(':');
                    int eq = words[i].indexOf('=');
                    pasted.computeIfAbsent(words[i].substring(colon + 1, eq), key -> new ArrayList<>()).add(new Tuple<>(
                        Integer.valueOf(words[i].substring(0, colon)), words[i].substring(eq + 1)));
                }
                view.paste(pasted);
                break;
            case "ext":
                HRPlugInProxyFactory.install(words[1], words[2]);
                break;
            case "text":
                view.request();
                ((CodeEdit) view.getControl(words[1])).type(String.join(" ", Arrays.asList(words).subList(2, words.length)));
                break;
            case "sql":
                if (words.length == 2 && words[1].endsWith(".sql")) {
                    SqlDb.runScript(new File(words[1]).isAbsolute() ? new File(words[1]) : new File(baseDir, words[1]));
                } else {
                    SqlDb.print(String.join(" ", Arrays.asList(words).subList(1, words.length)));
                }
                break;
            case "upload":
                view.request();
                view.getModel().setValue("url", upload(words));
                break;
            default:
                throw new IllegalArgumentException("unknown command: " + words[0]);
        }
    }

    /**
     * Runs a background task as the platform's dispatcher does: a new task of the class, with the
     * next task id of the run ("task-1", ...), executed with the parameters, each "name=value" a
     * String, "name:Integer=value" an Integer, "name:Long=value" a Long.
     */
    private void runTask(String[] words) {
        CommonBizTask task;
        try {
            task = (CommonBizTask) Class.forName(words[1]).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("no task class: " + words[1], e);
        }
        Map<String, Object> params = new HashMap<>();
        for (int i = 2; i < words.length; i++) {
            String name = words[i].substring(0, words[i].indexOf('='));
            String value = words[i].substring(name.length() + 1);
            if (!putTyped(params, name, value)) {
                params.put(name, value);
            }
        }
        task.setTaskId("task-" + (++taskCount));
        task.execute(RequestContext.getOrCreate(), params);
    }

    /**
     * Puts a typed parameter into the map: "name:Integer=value" an Integer, "name:Long=value" a Long;
     * false for an untyped one.
     */
    private static boolean putTyped(Map<String, Object> params, String name, String value) {
        if (name.endsWith(":Integer")) {
            params.put(name.substring(0, name.length() - 8), Integer.valueOf(value));
        } else if (name.endsWith(":Long")) {
            params.put(name.substring(0, name.length() - 5), Long.valueOf(value));
        } else {
            return false;
        }
        return true;
    }

    /**
     * The workbook of the upload command with its cells filled ("<row>:<key>=<value>"), written to
     * the file service under its name; returns its URL.
     */
    private String upload(String[] words) throws IOException {
        File file = new File(baseDir, words[1]).exists() ? new File(baseDir, words[1]) : new File(words[1]);
        try (InputStream in = new FileInputStream(file); XSSFWorkbook workbook = new XSSFWorkbook(in);
            ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            Sheet sheet = workbook.getSheetAt(0);
            Map<String, Integer> columns = new HashMap<>();
            sheet.getRow(1).forEach(cell -> columns.put(cell.getStringCellValue(), cell.getColumnIndex()));
            for (int i = 2; i < words.length; i++) {
                int colon = words[i].indexOf(':');
                int eq = words[i].indexOf('=');
                int rowIndex = Integer.parseInt(words[i].substring(0, colon)) - 1;
                Row row = sheet.getRow(rowIndex) == null ? sheet.createRow(rowIndex) : sheet.getRow(rowIndex);
                row.createCell(columns.get(words[i].substring(colon + 1, eq))).setCellValue(words[i].substring(eq + 1));
            }
            workbook.write(out);
            return FileServiceHelper.upload(file.getName(), out.toByteArray());
        }
    }

    /** A value of the app cache; one serialized to Base64 text is shown as the JSON of its object. */
    private static String showCached(Object cached) {
        if (cached instanceof String) {
            try {
                return JSON.toJSONString(SerializationUtils.deSerializeFromBase64((String) cached),
                    SerializerFeature.WriteDateUseDateFormat);
            } catch (RuntimeException notSerialized) {
                return (String) cached;
            }
        }
        return String.valueOf(cached);
    }

    /** Opens the form, from the one open until now (its parent), if any. */
    private void show(FormView next, String pkId) {
        if (view != null) {
            next.setParent(view);
        }
        view = next;
        view.open(pkId);
    }

    /** A custom parameter's value: true / false a flag, a JSON array a list (whole numbers as Long), else the text. */
    private static Object paramValue(String text) {
        if ("true".equals(text) || "false".equals(text)) {
            return Boolean.valueOf(text);
        }
        if (text.startsWith("[")) {
            List<Object> list = new ArrayList<>();
            JSON.parseArray(text).forEach(item -> list.add(item instanceof Integer ? Long.valueOf((Integer) item) : item));
            return list;
        }
        return text;
    }

    private static Object returnData(String text) {
        if (text.matches("\\d{4}-\\d{2}-\\d{2}")) {
            try {
                return new SimpleDateFormat("yyyy-MM-dd").parse(text);
            } catch (java.text.ParseException e) {
                throw new IllegalArgumentException(text, e);
            }
        }
        Object data = JSON.parse(text);
        return data instanceof Integer ? Long.valueOf((Integer) data) : data;
    }

    static String format(Object value) {
        if (value instanceof DynamicObject) {
            return format(((DynamicObject) value).getPkValue());
        }
        if (value instanceof MulBasedataDynamicObjectCollection) {
            // a row set by id alone holds it as fbasedataid_id
            return ((MulBasedataDynamicObjectCollection) value).stream().map(row -> format(row.get("fbasedataid") != null
                ? row.get("fbasedataid") : row.get("fbasedataid_id"))).collect(java.util.stream.Collectors.toList()).toString();
        }
        if (value instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd").format((Date) value);
        }
        if (value instanceof Collection) {
            // entry rows by their ids
            return ((Collection<?>) value).stream().map(Runner::format).collect(Collectors.joining(", ", "[", "]"));
        }
        return value instanceof BigDecimal ? ((BigDecimal) value).toPlainString() : String.valueOf(value);
    }
}
