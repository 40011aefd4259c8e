"""Stand-in for the Yandex Tracker REST API ({baseUrl}/v3/...), serving the calls that
YandexTrackerTaskTrackerClient makes. Queues are given at start; issues (keys QUEUE-N) live in memory.
Each call needs `Authorization: OAuth <token>` or `Bearer <token>` and the organisation id in
X-Cloud-Org-Id or X-Org-ID.

    python3 stubs/yandex_tracker.py --port 8103 --token secret --org 12345 --queue DOCS[=Documentation]

GET  /v3/myself                  the token's user
GET  /v3/queues/_search          {"queues": [{id, key, name}]}
POST /v3/issues                  {queue, summary, type?, description?, tags?} -> 201 issue
GET  /v3/issues/{key}            issue {id, key, summary, description, status{key,display}, tags, ...}
PATCH /v3/issues/{key}           {summary?, description?, tags?} -> issue
"""
import datetime

from common import Handler, HttpError, args, serve

opts = args('Yandex Tracker stand-in',
            ('--token', {'action': 'append', 'required': True, 'help': 'accepted OAuth or IAM token (repeatable)'}),
            ('--org', {'required': True, 'help': 'organisation id'}),
            ('--queue', {'action': 'append', 'default': [], 'help': 'KEY[=Name] (repeatable)'}))

queues = {}
for i, spec in enumerate(opts.queue, 1):
    key, _, name = spec.partition('=')
    queues[key] = {'id': i, 'key': key, 'name': name or key, 'self': '/v3/queues/' + key}
issues, counters = {}, {}


def error(status, message):
    return HttpError(status, {'errors': {}, 'errorMessages': [message], 'statusCode': status})


def check(h):
    scheme, _, token = h.headers.get('Authorization', '').partition(' ')
    if scheme not in ('OAuth', 'Bearer') or token not in opts.token:
        raise error(401, 'Not authorized')
    if (h.headers.get('X-Cloud-Org-Id') or h.headers.get('X-Org-ID')) != opts.org:
        raise error(403, 'Organization not found or not specified')


def myself(h):
    check(h)
    n = opts.token.index(h.headers['Authorization'].split(' ', 1)[1]) + 1
    h.reply(200, {'uid': 1000 + n, 'login': 'user%d' % n, 'display': 'User %d' % n, 'email': 'user%d@example.org' % n})


def search_queues(h):
    check(h)
    h.reply(200, {'queues': list(queues.values())})


def issue(key):
    if key not in issues:
        raise error(404, 'Issue does not exist.')
    return issues[key]


def create(h):
    check(h)
    p = h.params()
    queue = queues.get(p.get('queue'))
    if not queue:
        raise error(404, 'Queue does not exist.')
    if not str(p.get('summary') or '').strip():
        raise error(422, 'Summary is required.')
    counters[queue['key']] = counters.get(queue['key'], 0) + 1
    key = '%s-%d' % (queue['key'], counters[queue['key']])
    now = datetime.datetime.now(datetime.timezone.utc).strftime('%Y-%m-%dT%H:%M:%S.000+0000')
    issues[key] = {'id': '%024x' % (len(issues) + 1), 'key': key, 'self': '/v3/issues/' + key,
                   'summary': p['summary'], 'description': p.get('description') or '', 'tags': list(p.get('tags') or []),
                   'type': {'key': p.get('type') or 'task'}, 'status': {'key': 'open', 'display': 'Open'},
                   'queue': {'id': str(queue['id']), 'key': queue['key'], 'display': queue['name']},
                   'createdAt': now, 'updatedAt': now}
    h.reply(201, issues[key])


def get(h, key):
    check(h)
    h.reply(200, issue(key))


def patch(h, key):
    check(h)
    item = issue(key)
    p = h.params()
    for field in ('summary', 'description', 'tags'):
        if field in p:
            item[field] = p[field]
    item['updatedAt'] = datetime.datetime.now(datetime.timezone.utc).strftime('%Y-%m-%dT%H:%M:%S.000+0000')
    h.reply(200, item)


class Tracker(Handler):
    routes = [('GET', r'/v3/myself', myself), ('GET', r'/v3/queues/_search', search_queues),
              ('POST', r'/v3/issues/?', create), ('GET', r'/v3/issues/([^/]+)', get),
              ('PATCH', r'/v3/issues/([^/]+)', patch)]


if __name__ == '__main__':
    serve(Tracker, opts.port)
