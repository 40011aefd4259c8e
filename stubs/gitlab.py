"""Stand-in for GitLab: the REST calls (API v4) that gitlab4j makes for the documentation merge
requests and publication status, and the repositories themselves over smart HTTP through
`git http-backend`. Every bare repository under --repos is a project: <repos>/group/docs.git is
served as http://localhost:PORT/group/docs.git and is project "group/docs". Merge requests live in
memory; merging really merges the source branch into the target with git.

    python3 stubs/gitlab.py --port 8102 --repos /tmp/gitlab-repos --token secret[=root] [--token ...]

API (PRIVATE-TOKEN or Authorization: Bearer; a project is its id or its URL-encoded path):
GET  /api/v4/user
GET  /api/v4/projects/:id
POST /api/v4/projects/:id/merge_requests            source_branch, target_branch, title, description, assignee_id
GET  /api/v4/projects/:id/merge_requests            state, source_branch, target_branch, order_by, sort, page, per_page
GET  /api/v4/projects/:id/merge_requests/:iid
PUT  /api/v4/projects/:id/merge_requests/:iid       state_event=close|reopen|merge, title, description
PUT  /api/v4/projects/:id/merge_requests/:iid/merge
GET  /api/v4/projects/:id/repository/compare        from, to, straight
Git over HTTP: Basic auth whose password (or user name) is one of the tokens, e.g. oauth2:<token>.
"""
import base64
import datetime
import itertools
import math
import os
import subprocess
import time
from urllib.parse import urlsplit

from common import Handler, HttpError, args, git, serve

opts = args('GitLab stand-in', ('--repos', {'required': True, 'help': 'folder of bare repositories'}),
            ('--token', {'action': 'append', 'required': True, 'help': 'TOKEN[=username] (repeatable)'}))
ROOT = os.path.abspath(opts.repos)
users, by_name = {}, {}
for spec in opts.token:
    token, _, name = spec.partition('=')
    name = name or 'root'
    users[token] = by_name.setdefault(name, {'id': len(by_name) + 1, 'username': name, 'name': name.title(),
                                             'state': 'active', 'email': name + '@example.org'})
known, projects, mrs, mr_ids = {}, {}, {}, itertools.count(1)


def iso(ts):
    return datetime.datetime.fromtimestamp(ts, datetime.timezone.utc).strftime('%Y-%m-%dT%H:%M:%S.%f')[:-3] + 'Z'


def scan():
    for d, dirs, files in os.walk(ROOT):
        if d.endswith('.git') and 'HEAD' in files and 'objects' in dirs:
            path = os.path.relpath(d, ROOT)[:-4]
            if path not in known:
                known[path] = len(known) + 1
                projects[known[path]] = {'id': known[path], 'path': path, 'dir': d, 'created': time.time()}
                mrs[known[path]] = []
            dirs[:] = []


def base(h):
    return 'http://' + h.headers.get('Host', 'localhost:%d' % opts.port)


def user(h):
    auth = h.headers.get('Authorization', '')
    u = users.get(h.headers.get('PRIVATE-TOKEN') or (auth[7:] if auth.startswith('Bearer ') else None))
    if not u:
        raise HttpError(401, {'message': '401 Unauthorized'})
    return u


def user_json(h, u):
    return dict(u, web_url='%s/%s' % (base(h), u['username']), avatar_url=None)


def project(h, ref):
    user(h)
    scan()
    p = projects.get(int(ref)) if ref.isdigit() else projects.get(known.get(ref))
    if not p:
        raise HttpError(404, {'message': '404 Project Not Found'})
    return p


def default_branch(p):
    r = git(p['dir'], 'symbolic-ref', '--short', 'HEAD', check=False)
    return r.stdout.decode().strip() or None


def project_json(h, p):
    ns, _, name = p['path'].rpartition('/')
    return {'id': p['id'], 'name': name, 'path': name, 'path_with_namespace': p['path'],
            'name_with_namespace': p['path'].replace('/', ' / '), 'default_branch': default_branch(p),
            'web_url': '%s/%s' % (base(h), p['path']), 'http_url_to_repo': '%s/%s.git' % (base(h), p['path']),
            'visibility': 'private', 'created_at': iso(p['created']), 'last_activity_at': iso(time.time()),
            'namespace': {'id': 1, 'name': ns or name, 'path': ns or name, 'kind': 'group', 'full_path': ns or name}}


def resolve(p, ref):
    r = git(p['dir'], 'rev-parse', '--verify', '--quiet', '--end-of-options', (ref or '') + '^{commit}', check=False)
    return r.stdout.decode().strip() if r.returncode == 0 else None


def commits(h, p, *rev):
    fmt = '%H%x00%P%x00%an%x00%ae%x00%at%x00%cn%x00%ce%x00%ct%x00%B%x1e'
    out = []
    for rec in git(p['dir'], 'log', '--format=' + fmt, *rev).decode().split('\x1e')[:-1]:
        sha, parents, an, ae, at, cn, ce, ct, msg = rec.lstrip('\n').split('\x00')
        out.append({'id': sha, 'short_id': sha[:8], 'title': msg.split('\n')[0], 'message': msg,
                    'author_name': an, 'author_email': ae, 'authored_date': iso(int(at)),
                    'committer_name': cn, 'committer_email': ce, 'committed_date': iso(int(ct)),
                    'created_at': iso(int(ct)), 'parent_ids': parents.split(),
                    'web_url': '%s/%s/-/commit/%s' % (base(h), p['path'], sha)})
    return out


def diffs(p, a, b):
    raw = git(p['dir'], 'diff', '--raw', '-z', '-M', '--no-abbrev', a, b).decode().split('\x00')
    out, i = [], 0
    while i < len(raw) - 1:
        meta, old = raw[i][1:].split(), raw[i + 1]
        new, i = (raw[i + 2], i + 3) if meta[4][0] in 'RC' else (old, i + 2)
        patch = git(p['dir'], 'diff', '--no-color', '-M', a, b, '--', *{old, new}).decode(errors='replace')
        out.append({'old_path': old, 'new_path': new, 'a_mode': meta[0], 'b_mode': meta[1],
                    'new_file': meta[4] == 'A', 'renamed_file': meta[4][0] == 'R', 'deleted_file': meta[4] == 'D',
                    'diff': patch[patch.index('\n@@') + 1:] if '\n@@' in patch else ''})
    return out


def compare(h, ref):
    p = project(h, ref)
    a, b = resolve(p, h.query.get('from', [''])[0]), resolve(p, h.query.get('to', [''])[0])
    if not a or not b:
        raise HttpError(404, {'message': '404 Ref Not Found'})
    since = a
    if h.query.get('straight', ['false'])[0] != 'true':
        since = git(p['dir'], 'merge-base', a, b, check=False).stdout.decode().strip() or a
    log = commits(h, p, '--reverse', '%s..%s' % (a, b))
    h.reply(200, {'commit': log[-1] if log else None, 'commits': log, 'diffs': diffs(p, since, b),
                  'compare_timeout': False, 'compare_same_ref': a == b, 'web_url': '%s/%s/-/compare/%s...%s' % (
                      base(h), p['path'], a[:8], b[:8])})


def merge_tree(p, target, source):
    """(exit code, tree) of merging source into target: 0 clean, 1 conflicts."""
    r = git(p['dir'], 'merge-tree', '--write-tree', '--no-messages', target, source, check=False)
    return r.returncode, r.stdout.decode().split('\n')[0]


def mr_json(h, p, mr):
    if mr['state'] == 'opened':
        mr['sha'] = resolve(p, 'refs/heads/' + mr['source_branch']) or mr['sha']
        target = resolve(p, 'refs/heads/' + mr['target_branch'])
        mr['has_conflicts'] = bool(target) and merge_tree(p, target, mr['sha'])[0] == 1
        mr['merge_status'] = mr['detailed_merge_status'] = 'cannot_be_merged' if mr['has_conflicts'] else 'can_be_merged'
    out = {k: v for k, v in mr.items() if not k.startswith('_')}
    for k in ('created_at', 'updated_at', 'merged_at', 'closed_at'):
        out[k] = iso(mr['_' + k]) if mr.get('_' + k) else None
    for k in ('author', 'assignee', 'merged_by', 'closed_by'):
        out[k] = user_json(h, mr['_' + k]) if mr.get('_' + k) else None
    out['assignees'] = [out['assignee']] if out['assignee'] else []
    out['web_url'] = '%s/%s/-/merge_requests/%d' % (base(h), p['path'], mr['iid'])
    out['references'] = {'short': '!%d' % mr['iid'], 'full': '%s!%d' % (p['path'], mr['iid'])}
    return out


def create_mr(h, ref):
    p, u, q = project(h, ref), user(h), h.params()
    src, tgt, title = (str(q.get(k) or '').strip() for k in ('source_branch', 'target_branch', 'title'))
    for k, v in (('source_branch', src), ('target_branch', tgt), ('title', title)):
        if not v:
            raise HttpError(400, {'error': '%s is missing' % k})
    errors = [m for m, bad in (('Source branch does not exist', not resolve(p, 'refs/heads/' + src)),
                               ('Target branch does not exist', not resolve(p, 'refs/heads/' + tgt)),
                               ('Source and target branch must differ', src == tgt)) if bad]
    if errors:
        raise HttpError(422, {'message': errors})
    for mr in mrs[p['id']]:
        if mr['state'] == 'opened' and (mr['source_branch'], mr['target_branch']) == (src, tgt):
            raise HttpError(409, {'message': ['Another open merge request already exists for this source branch: !%d'
                                              % mr['iid']]})
    assignee = [x for x in users.values() if str(x['id']) == str(q.get('assignee_id'))]
    now = time.time()
    mr = {'id': next(mr_ids), 'iid': len(mrs[p['id']]) + 1, 'project_id': p['id'], 'title': title,
          'description': q.get('description') or '', 'state': 'opened', 'source_branch': src, 'target_branch': tgt,
          'source_project_id': p['id'], 'target_project_id': p['id'], 'sha': resolve(p, 'refs/heads/' + src),
          'merge_commit_sha': None, 'draft': False, 'work_in_progress': False, 'labels': [], 'user_notes_count': 0,
          '_author': u, '_assignee': assignee[0] if assignee else None, '_created_at': now, '_updated_at': now}
    mrs[p['id']].append(mr)
    h.reply(201, mr_json(h, p, mr))


def list_mrs(h, ref):
    p = project(h, ref)
    q = {k: v[0] for k, v in h.query.items()}
    found = [mr for mr in mrs[p['id']] if q.get('state', 'all') in ('all', mr['state'])
             and q.get('source_branch', mr['source_branch']) == mr['source_branch']
             and q.get('target_branch', mr['target_branch']) == mr['target_branch']]
    key = '_updated_at' if q.get('order_by') == 'updated_at' else '_created_at'
    found.sort(key=lambda mr: (mr[key], mr['id']), reverse=q.get('sort', 'desc') != 'asc')
    per, page = max(1, min(100, int(q.get('per_page') or 20))), max(1, int(q.get('page') or 1))
    pages = max(1, math.ceil(len(found) / per))
    h.reply(200, [mr_json(h, p, mr) for mr in found[(page - 1) * per:page * per]],
            {'X-Total': str(len(found)), 'X-Total-Pages': str(pages), 'X-Per-Page': str(per), 'X-Page': str(page),
             'X-Next-Page': str(page + 1) if page < pages else '', 'X-Prev-Page': str(page - 1) if page > 1 else ''})


def find_mr(h, ref, iid):
    p = project(h, ref)
    for mr in mrs[p['id']]:
        if str(mr['iid']) == iid:
            return p, mr
    raise HttpError(404, {'message': '404 Not found'})


def get_mr(h, ref, iid):
    p, mr = find_mr(h, ref, iid)
    h.reply(200, mr_json(h, p, mr))


def merge(p, mr, u):
    if mr['state'] != 'opened':
        raise HttpError(405, {'message': '405 Method Not Allowed'})
    target, source = resolve(p, 'refs/heads/' + mr['target_branch']), resolve(p, 'refs/heads/' + mr['source_branch'])
    code, tree = merge_tree(p, target, source)
    if code:
        raise HttpError(406, {'message': 'Branch cannot be merged'})
    env = dict(os.environ, GIT_AUTHOR_NAME=u['name'], GIT_AUTHOR_EMAIL=u['email'],
               GIT_COMMITTER_NAME=u['name'], GIT_COMMITTER_EMAIL=u['email'])
    msg = "Merge branch '%s' into '%s'\n\n%s\n\nSee merge request %s!%d\n" % (
        mr['source_branch'], mr['target_branch'], mr['title'], p['path'], mr['iid'])
    sha = git(p['dir'], 'commit-tree', tree, '-p', target, '-p', source, '-m', msg, env=env).decode().strip()
    git(p['dir'], 'update-ref', 'refs/heads/' + mr['target_branch'], sha, target)
    mr.update(state='merged', merge_commit_sha=sha, sha=source, _merged_at=time.time(), _merged_by=u)


def update_mr(h, ref, iid):
    p, mr = find_mr(h, ref, iid)
    u, q = user(h), h.params()
    event = q.get('state_event')
    if event == 'merge':
        merge(p, mr, u)
    elif event == 'close' and mr['state'] == 'opened':
        mr.update(state='closed', _closed_at=time.time(), _closed_by=u)
    elif event == 'reopen' and mr['state'] == 'closed':
        mr.update(state='opened', _closed_at=None, _closed_by=None)
    for k in ('title', 'description'):
        if q.get(k) is not None:
            mr[k] = q[k]
    mr['_updated_at'] = time.time()
    h.reply(200, mr_json(h, p, mr))


def accept_mr(h, ref, iid):
    p, mr = find_mr(h, ref, iid)
    merge(p, mr, user(h))
    mr['_updated_at'] = time.time()
    h.reply(200, mr_json(h, p, mr))


def smart_http(h, path, rest):
    """Git's smart HTTP protocol, run by `git http-backend` as a CGI program."""
    scan()
    if path not in known:
        return h.send(404, 'Repository not found', 'text/plain')
    auth = h.headers.get('Authorization', '')
    try:
        name, _, secret = base64.b64decode(auth[6:]).decode().partition(':') if auth.startswith('Basic ') else ('', '', '')
    except ValueError:
        name = secret = ''
    u = users.get(secret) or users.get(name)
    if not u:
        return h.send(401, 'HTTP Basic: Access denied', 'text/plain', {'WWW-Authenticate': 'Basic realm="GitLab"'})
    env = dict(os.environ, GIT_PROJECT_ROOT=ROOT, GIT_HTTP_EXPORT_ALL='1', PATH_INFO='/%s.git/%s' % (path, rest),
               REQUEST_METHOD=h.command, QUERY_STRING=urlsplit(h.path).query, REMOTE_USER=u['username'],
               REMOTE_ADDR='127.0.0.1', CONTENT_TYPE=h.headers.get('Content-Type', ''), CONTENT_LENGTH=str(len(h.raw)),
               GIT_PROTOCOL=h.headers.get('Git-Protocol', ''), HTTP_CONTENT_ENCODING=h.headers.get('Content-Encoding', ''))
    out = subprocess.run(['git', 'http-backend'], input=h.raw, env=env, capture_output=True).stdout
    seps = [(out.find(sep), sep) for sep in (b'\r\n\r\n', b'\n\n') if out.find(sep) >= 0]
    cut, sep = min(seps) if seps else (len(out), b'')
    headers = dict(line.split(': ', 1) for line in out[:cut].decode().splitlines() if ': ' in line)
    body = out[cut + len(sep):]
    headers.pop('Content-Length', None)
    status = int(headers.pop('Status', '200').split()[0])
    h.send(status, body, headers.pop('Content-Type', 'text/plain'), headers)


class GitLab(Handler):
    P = r'/api/v4/projects/([^/]+)'
    routes = [('GET', r'/api/v4/user', lambda h: h.reply(200, user_json(h, user(h)))),
              ('GET', P, lambda h, ref: h.reply(200, project_json(h, project(h, ref)))),
              ('POST', P + '/merge_requests', create_mr), ('GET', P + '/merge_requests', list_mrs),
              ('GET', P + r'/merge_requests/(\d+)', get_mr), ('PUT', P + r'/merge_requests/(\d+)', update_mr),
              ('PUT', P + r'/merge_requests/(\d+)/merge', accept_mr), ('GET', P + '/repository/compare', compare),
              ('*', r'/(.+?)(?:\.git)?/(info/refs|git-upload-pack|git-receive-pack|HEAD|objects/.+)', smart_http)]


if __name__ == '__main__':
    serve(GitLab, opts.port)
