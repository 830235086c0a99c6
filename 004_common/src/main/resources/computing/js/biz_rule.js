/*
 * Built-in functions of business-rule scripts, run before each rule's own script (ComputingEngine).
 * __builtin__ is the rule's ScriptBuiltin; other names come from the rule's arguments and the model's
 * dimensions and members.
 */

/**
 * run(scope, "v('Dim@member,...')=expression"): computes the cells on the left from the expression over
 * the scope (a FEL calculation on the money measure; the main dimension is the first one on the left).
 */
function run(scope, expression) {
    var left = /^\s*v(?:alue)?\s*\(\s*'\s*([^@.,']+)[@.]/.exec(expression);
    __builtin__.computeSerial("fel", left ? left[1] : null, scope, expression);
}

/**
 * agg([scope,] "Dim@member", ...): aggregates each member from its descendants over the scope; without a
 * scope, over the rule's runtime scope.
 */
function agg() {
    var args = Array.prototype.slice.call(arguments);
    if (args.length == 0 || typeof args[0] == "string") {
        args.unshift(__builtin__.getOutline().getComputingContext().getRuntimeScope(null));
    }
    Function.prototype.apply.call(__builtin__.agg, __builtin__, args);
}
