/*
 * Reflection-driven form validation. init scans the host's own declared fields and turns each
 * annotation on a TextView field into a Rule. It sorts all rules by order and hooks a focus
 * listener that validates a field when it loses focus. validate applies one view's rules in that
 * order and shows the first failing message as the view's error. getInvalidViews runs validate
 * over every collected field.
 */
package app.validation;

import android.util.Patterns;
import android.view.View;
import android.widget.TextView;

import app.util.CommonUtils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Validates the host's text fields annotated with RequiredValidation and EmailValidation. init()
 * must run once those fields hold their views: it collects them (a field still null is skipped)
 * and checks a field again each time it loses focus.
 */
public class ViewHelper {

    /**
     * One check on one view; a field with both annotations yields two Rules sharing the same view.
     */
    private static class Rule {
        final TextView view;
        final int order;
        final int messageResourceId;
        final boolean email;

        Rule(TextView view, int order, int messageResourceId, boolean email) {
            this.view = view;
            this.order = order;
            this.messageResourceId = messageResourceId;
            this.email = email;
        }

        /**
         * An email rule passes on blank text, which leaves emptiness to the required rule;
         * otherwise the trimmed text must match Patterns.EMAIL_ADDRESS.
         */
        boolean isValid() {
            String text = view.getText().toString();
            if (email) {
                return CommonUtils.isBlank(text) || Patterns.EMAIL_ADDRESS.matcher(text.trim()).matches();
            }
            return !CommonUtils.isBlank(text);
        }
    }

    private final Object host;
    private final List<Rule> rules = new ArrayList<Rule>();

    public ViewHelper(Object host) {
        this.host = host;
    }

    public void init() {
        rules.clear();
        // getDeclaredFields lists only fields of the host's own class, so annotated fields
        // inherited from a superclass are never found.
        for (Field field : host.getClass().getDeclaredFields()) {
            RequiredValidation required = field.getAnnotation(RequiredValidation.class);
            EmailValidation email = field.getAnnotation(EmailValidation.class);
            if (required == null && email == null) {
                continue;
            }
            Object value;
            try {
                // setAccessible lets private view fields be read; a field whose read still fails
                // is skipped.
                field.setAccessible(true);
                value = field.get(host);
            } catch (IllegalAccessException e) {
                continue;
            }
            // Fields holding anything other than a TextView are skipped too, with no error.
            if (!(value instanceof TextView)) {
                continue;
            }
            final TextView view = (TextView) value;
            if (required != null) {
                rules.add(new Rule(view, required.order(), required.messageResourceId(), false));
            }
            if (email != null) {
                rules.add(new Rule(view, email.order(), email.messageResourceId(), true));
            }
            // setOnFocusChangeListener replaces any focus listener the view already had, and
            // calling init again sets it anew.
            view.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (!hasFocus) {
                        validate(view);
                    }
                }
            });
        }
        // A stable sort: rules of the same order keep the fields' order.
        Collections.sort(rules, new Comparator<Rule>() {
            @Override
            public int compare(Rule a, Rule b) {
                // Compares instead of subtracting, so extreme order values cannot overflow.
                return a.order < b.order ? -1 : (a.order == b.order ? 0 : 1);
            }
        });
    }

    /**
     * Sets the error of the view's first failing rule, or clears it, and tells whether all passed.
     */
    private boolean validate(TextView view) {
        // Only this view's rules are tried, in sorted order, and the message id is resolved
        // through the view's own resources.
        for (Rule rule : rules) {
            if (rule.view == view && !rule.isValid()) {
                view.setError(view.getResources().getString(rule.messageResourceId));
                return false;
            }
        }
        view.setError(null);
        return true;
    }

    /**
     * Checks every collected field and returns the invalid ones, in rule order, or null when all
     * are valid.
     */
    public List<View> getInvalidViews() {
        List<View> invalid = new ArrayList<View>();
        for (Rule rule : rules) {
            // A view already found invalid is not checked again; a valid view with two rules is
            // validated once per rule, which only clears its error again.
            if (!invalid.contains(rule.view) && !validate(rule.view)) {
                invalid.add(rule.view);
            }
        }
        return invalid.isEmpty() ? null : invalid;
    }
}
