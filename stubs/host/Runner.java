/*
 * The runner: does what the host platform does for one operation, and no more. Its input is one
 * JSON file with the stored records, display names, shared tables, bill links, the invoice
 * cloud's invoices and the operation (entity, key, plug-in and/or validator class, option
 * variables, ids of the bills). It loads the bills, calls the plug-in's events and the
 * validators, runs the platform's own step inside a transaction that a throw undoes, and prints
 * each bill's messages, whether the operation went through, and every stored record it changed.
 */
package host;

import java.lang.reflect.Constructor;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidationErrorInfo;
import kd.bos.exception.KDBizException;

public final class Runner {
    /** What one operation gave: messages per bill, whether it went through, the changed records. */
    public static final class Result {
        public final List<String> messages = new ArrayList<>();
        public final List<String> changes = new ArrayList<>();
        public boolean done;
        public String failure;

        @Override
        public String toString() {
            StringBuilder out = new StringBuilder();
            messages.forEach(line -> out.append(line).append('\n'));
            out.append(done ? "operation: done" : "operation: failed: " + failure).append('\n');
            changes.forEach(line -> out.append("changed ").append(line).append('\n'));
            return out.toString();
        }
    }

    private Runner() {
    }

    public static void main(String[] args) throws Exception {
        System.out.print(run(JSON.parseObject(Files.readString(Path.of(args[0]), StandardCharsets.UTF_8))));
    }

    public static Result run(JSONObject input) throws ReflectiveOperationException {
        Store.reset(input);
        InvoiceCloud.reset(input.getJSONArray("invoiceCloud"));
        String cloudBefore = InvoiceCloud.state().toJSONString();
        Map<String, Map<Long, Store.Raw>> before = Store.snapshot();
        JSONObject operation = input.getJSONObject("operation");
        String entity = operation.getString("entity");
        String key = operation.getString("key");
        OperateOption option = new OperateOption();
        JSONObject options = operation.getJSONObject("options");
        if (options != null) {
            options.forEach((name, value) -> option.setVariableValue(name, String.valueOf(value)));
        }
        List<ExtendedDataEntity> valid = new ArrayList<>();
        for (Object id : operation.getJSONArray("ids")) {
            DynamicObject bill = Store.load(entity, id);
            if (bill == null) {
                throw new IllegalArgumentException("no stored " + entity + " " + id);
            }
            valid.add(new ExtendedDataEntity(bill, valid.size()));
        }
        OperationResult operationResult = new OperationResult();
        AbstractOperationServicePlugIn plugIn = new AbstractOperationServicePlugIn() { };
        if (operation.getString("plugin") != null) {
            plugIn = (AbstractOperationServicePlugIn) Class.forName(operation.getString("plugin"))
                    .getDeclaredConstructor().newInstance();
        }
        plugIn.setOption(option);
        plugIn.setOperationResult(operationResult);
        plugIn.onPreparePropertys(new PreparePropertysEventArgs());
        AddValidatorsEventArgs validators = new AddValidatorsEventArgs();
        plugIn.onAddValidators(validators);
        if (operation.getString("validator") != null) {
            validators.addValidator(newValidator(operation.getString("validator"), validators.getValidators()));
        }
        Result result = new Result();
        try {
            for (AbstractValidator validator : new ArrayList<>(validators.getValidators())) {
                validator.setDataEntities(valid.toArray(new ExtendedDataEntity[0]));
                validator.setOperateKey(key);
                validator.setOption(option);
                validator.validate();
                for (ValidationErrorInfo info : validator.getErrorInfos()) {
                    result.messages.add(line(info));
                    if (info.getLevel() != ErrorLevel.Warning) {
                        valid.removeIf(bill -> bill.getDataEntity().getPkValue().equals(info.getPkValue()));
                    }
                }
            }
            if (valid.isEmpty()) {
                result.failure = "no bill passed the validation";
            } else {
                transaction(plugIn, entity, key, valid, result);
            }
        } catch (KDBizException e) {
            result.failure = e.getMessage();
        }
        operationResult.getAllErrorInfo().forEach(info -> result.messages.add(line(info)));
        result.changes.addAll(Store.changes(before));
        String cloudAfter = InvoiceCloud.state().toJSONString();
        if (!cloudAfter.equals(cloudBefore)) {
            result.changes.add("invoice cloud " + cloudAfter);
        }
        return result;
    }

    private static void transaction(AbstractOperationServicePlugIn plugIn, String entity, String key,
            List<ExtendedDataEntity> valid, Result result) {
        Map<String, Map<Long, Store.Raw>> undo = Store.snapshot();
        try {
            BeforeOperationArgs beforeArgs = new BeforeOperationArgs(key, valid);
            plugIn.beforeExecuteOperationTransaction(beforeArgs);
            if (beforeArgs.cancel) {
                Store.restore(undo);
                result.failure = "cancelled";
                return;
            }
            DynamicObject[] bills = beforeArgs.getDataEntities();
            plugIn.beginOperationTransaction(new BeginOperationTransactionArgs(key, bills));
            platformStep(entity, key, bills);
            // The real platform goes on to call the plug-in's afterExecuteOperationTransaction
            // once the transaction ends. This runner stops after endOperationTransaction, so code
            // in that event never runs here.
            plugIn.endOperationTransaction(new EndOperationTransactionArgs(key, bills));
            result.done = true;
        } catch (RuntimeException e) {
            Store.restore(undo);
            result.failure = e.getMessage() == null ? e.toString() : e.getMessage();
        }
    }

    /** Save stores the bill; submit, unsubmit, audit and unaudit set its status and store it; delete removes it. */
    private static void platformStep(String entity, String key, DynamicObject[] bills) {
        String status = switch (key) {
            case "submit" -> "B";
            case "unsubmit", "unaudit" -> "A";
            case "audit" -> "C";
            default -> null;
        };
        for (DynamicObject bill : bills) {
            if ("delete".equals(key)) {
                Store.delete(entity, bill.getPkValue());
            } else if (status != null || "save".equals(key)) {
                if (status != null) {
                    bill.set("billstatus", status);
                }
                Store.save(bill);
            }
        }
    }

    private static AbstractValidator newValidator(String className, List<AbstractValidator> others)
            throws ReflectiveOperationException {
        Class<?> type = Class.forName(className);
        for (Constructor<?> constructor : type.getConstructors()) {
            if (constructor.getParameterCount() == 1 && constructor.getParameterTypes()[0] == List.class) {
                return (AbstractValidator) constructor.newInstance(others);
            }
        }
        return (AbstractValidator) type.getDeclaredConstructor().newInstance();
    }

    private static String line(ValidationErrorInfo info) {
        return "bill " + info.getPkValue() + " " + info.getLevel() + ": " + info.getMessage();
    }
}
