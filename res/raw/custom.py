# The keypad of the full-screen editor: __keypad__ is the list of pads, each shown as a tab. A key
# inserts its func; a key with a pad opens its keys; hlayout and vlayout 1 end a row in landscape
# and portrait; the docstring of module is the key's long-press help.
import sympy
import charts


class Key(object):
    def __init__(self, name, func=None, syntax='null', help='', pad=(), module=None, endrow=0):
        self.name = name
        self.func = func or name
        self.syntax = syntax
        self.help = help or self.func
        self.hlayout = endrow
        self.vlayout = endrow
        self.pad = list(pad)
        self.module = module or self


def keys(*rows):
    pad = []
    for row in rows:
        for name in row.split():
            pad.append(Key(name))
        pad[-1].hlayout = pad[-1].vlayout = 1
    return pad


def funcs(module, *names):
    return [Key(n + '()', syntax=n + '(...)', module=getattr(module, n),
                endrow=int(i % 3 == 2)) for i, n in enumerate(names)]


__keypad__ = [
    Key('Keys', pad=keys('7 8 9 + -', '4 5 6 * /', '1 2 3 ( )', '0 . = [ ]', 'x y z ** ,')
        + [Key('Apply', func='__apply__', endrow=1)]),
    Key('Calculus', pad=funcs(sympy, 'diff', 'integrate', 'limit', 'series', 'summation')),
    Key('Algebra', pad=funcs(sympy, 'solve', 'simplify', 'expand', 'factor')
        + [Key('More', pad=funcs(sympy, 'apart', 'together', 'cancel'))]),
    Key('Functions', pad=funcs(sympy, 'sin', 'cos', 'tan', 'exp', 'log', 'sqrt')),
    Key('Charts', pad=funcs(charts, 'chart', 'rgbchart', 'htmlprint', 'eqprint')),
]
