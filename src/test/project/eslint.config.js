module.exports = [{ rules: { "no-var": "error", "prefer-const": "error" } }];
