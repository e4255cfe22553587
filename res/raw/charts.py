# Output helpers for the equation list: each prints the lines that Equation.RefreshViews turns into
# a view (a result, a line chart, an RGB image or an HTML block).
from sympy import latex, sympify


def _latex(value):
    try:
        return latex(sympify(value))
    except Exception:
        return str(value)


def eqprint(label, value=None):
    """Prints "label : value", with one argument the value alone, in text and in LaTeX."""
    if value is None:
        value = label
    print('##!!')
    for part in (label, value, '$%s$' % _latex(label), '$%s$' % _latex(value)):
        print(str(part))
        print('##')


def _values(y, xs):
    if hasattr(y, 'free_symbols') and y.free_symbols:
        x = sorted(y.free_symbols, key=str)[0]
        return [float(y.subs(x, v)) for v in xs]
    return [float(v) for v in y]


def chart(xs, *ys):
    """Line chart of each y over xs; a y is a list of values or an expression in one symbol.
    >>> chart([0, 1, 2, 3], [0, 1, 4, 9])
    """
    xs = [float(v) for v in xs]
    print('##CC')
    print('##X')
    print(len(ys) + 1)
    print(len(xs))
    print('x')
    for v in xs:
        print(v)
    for i, y in enumerate(ys):
        print(str(y) if hasattr(y, 'free_symbols') else 'y%d' % (i + 1))
        for v in _values(y, xs):
            print(v)


def rgbchart(xmin, ymin, xmax, ymax, rows):
    """Image of rows of (r, g, b) pixels, each channel scaled to its range.
    >>> rgbchart(0, 0, 1, 1, [[(1, 0, 0), (0, 0, 1)]])
    """
    print('##CC')
    print('##RGB')
    for v in (xmin, ymin, len(rows[0]), xmax, ymax, len(rows)):
        print(v)
    for row in rows:
        for pixel in row:
            for v in pixel:
                print(float(v))


def htmlprint(html):
    """Shows the HTML text as a page.
    >>> htmlprint('<b>bold</b>')
    """
    print('##!!HTMLSTART')
    print(html)
    print('##!!HTMLEND')
